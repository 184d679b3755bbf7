/*
 * Interprets a key's authorization info: it routes on the number and time limit flags through a
 * callback, and checks a timestamp against the key's list of time windows, returning 0 when
 * opening is allowed or an error code.
 */
package com.dorsario.lock.sdk;

import android.support.annotation.NonNull;
import android.util.Log;

import com.dorsario.lock.sdk.key.bean.TerminusOpenAuthBean;

import java.util.List;

public class TslOpenHelper {


    /**
     * Only the values 0 and 1 are recognised, and the four combinations are mutually exclusive, so
     * at most one callback fires. Any other value, such as 2, fires none. Both limited and neither
     * limited share onBothOrNone.
     */
    public static void dispatchAuthType(@NonNull TerminusOpenAuthBean data, @NonNull OpenHelperCall call) {
        int numberLimit = data.mAuthInfo.NumberLimit;
        int timeLimit = data.mAuthInfo.TimeLimit;

        if (numberLimit == 1 && timeLimit == 0) {
            // 次数有限制，时间无限制
            call.onNumberOnly();
        }

        if (numberLimit == 0 && timeLimit == 1) {
            // 次数无限制，时间有限制
            call.onTimeOnly();
        }

        if (timeLimit == 0 && numberLimit == 0) {
            // 次数与时间都无限制
            call.onBothOrNone();
        }

        if (timeLimit == 1 && numberLimit == 1) {
            // 次数与时间都限制
            call.onBothOrNone();
        }
    }

    /**
     * currentTime must use the same unit as StartTime and EndTime. Example with windows [100,200)
     * and [300,400): at 250 the key is neither expired nor not started but in no window, giving
     * NOT_IN_TIME; at 450 it gives OVER_TIME. An empty list leaves isExpired true, giving
     * OVER_TIME.
     */
    public static int checkAuthTime(TerminusOpenAuthBean data, long currentTime) {
        if (data.mAuthInfo.Time == null) {
            Log.e("TslOpenHelper", "checkTime exception :" + data.mAuthInfo.Time);
            return -1;

        }

        List<TerminusOpenAuthBean.AuthTime> auths = data.mAuthInfo.Time;


        boolean isExpired = true;
        boolean isNotStarted = true;
        boolean isInTime = false;

        for (TerminusOpenAuthBean.AuthTime authTime : auths) {
            // Any window with EndTime 0 returns 0 at once, even if earlier windows did not match.
            if (authTime.EndTime == 0) { //没有结束时间 ,就是不限时
                return 0;
            }
            if (currentTime < authTime.EndTime) { //当前时间小于结束时间
                isExpired = false;
            }
            if (currentTime >= authTime.StartTime) { //当前时间大于授权开始时间
                isNotStarted = false;
            }
            if (currentTime < authTime.EndTime
                    && currentTime >= authTime.StartTime) { //当前时间大于开始时间同时小于结束时间
                isInTime = true;
            }
        }
        if (isExpired) { //所有的授权时间,都小于当前时间
            return TslConstants.TSL_ERROR_KEY_OVER_TIME;
        }
        if (isNotStarted) { //所有的授权时间 都大于当前时间
            return TslConstants.TSL_ERROR_KEY_NOT_IN_TIME;
        }
        if (!isInTime) { //未出现在授权时间段中间
            return TslConstants.TSL_ERROR_KEY_NOT_IN_TIME;
        }
        return 0;
    }

    public interface OpenHelperCall {
        public void onTimeOnly();

        public void onNumberOnly();

        public void onBothOrNone();
    }
}
