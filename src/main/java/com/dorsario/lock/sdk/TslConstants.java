/*
 * Shared integer codes: key-time errors returned by TslOpenHelper.checkAuthTime, key capability
 * errors, lock category codes, village types, battery levels, auth types, and a remote-control
 * command enum.
 */
package com.dorsario.lock.sdk;

public interface TslConstants {

    /**
     * 钥匙存在，但是不能用蓝牙开门
     */
    public static final int TSL_ERROR_KEY_NOT_SUPPORT_BLUETOOTH = 1000001;

    /**
     * 钥匙存在，但是不能用远程开门
     */
    public static final int TSL_ERROR_KEY_NOT_SUPPORT_REMOTE = 1000002;


    /**
     * 钥匙使用时间未生效
     */
    public static final int TSL_ERROR_KEY_NOT_IN_TIME = 2000001;


    /**
     * 钥匙过期了
     */
    public static final int TSL_ERROR_KEY_OVER_TIME = 2000002;


    /**
     * Interface fields are implicitly public, static and final, so these are constants even
     * without the final keyword.
     */
    public static int CATE_MEN = 0;
    public static int CATE_MOTO = 1;
    public static int CATE_CAR = 3;
    public static int CATE_STRONGBOX = 4;
    public static int CATE_COMPANY = 5;

    public static int CATE_VILLAGE = 6;
    public static int CATE_GONGZU = 7;

    public static int CATE_TALK = 8;
    public static int CATE_GATE = 9;

    public static int CATE_DS = 10;
    public static int CATE_ELEVATOR = 11;
    public static int CATE_HOTEL = 13;

    public static int CATE_OTHER = 10000;

    public static int CATE_USER_GATE = 95;
    public static int CATE_USER_ENTRANCE = 96;
    public static int CATE_USER_LOUDONG = 97;
    public static int CATE_USER_CHEKU = 98;
    public static int CATE_USER_ELEVATOR_IN = 99;
    public static int CATE_USER_ELEVATOR_OUT = 100;
    public static int CATE_USER_COMPANY = 101;
    public static int CATE_USER_TALK_LOUDONG = 102;
    /**
     * Shares the value 99 with CATE_USER_ELEVATOR_IN and USER_LIFT_IN, so code comparing against
     * these values cannot tell them apart.
     */
    public static int CATE_USER_OTHER = 99;


    public static final int VILLAGE_TYPE_VILLAGE = 0;   // 别墅
    public static final int VILLAGE_TYPE_PUBLIC_HOUSE = 1;  // 公寓
    public static final int VILLAGE_TYPE_COMPANY = 2;   // 企业
    public static final int VILLAGE_TYPE_FACTORY = 3;   // 工厂


    /**
     * Same values as CATE_USER_ELEVATOR_IN and CATE_USER_ELEVATOR_OUT.
     */
    int USER_LIFT_IN = 99;
    int USER_LIFT_OUT = 100;


    /**
     * 底层蓝牙遥控器指令管道
     */
    enum RemoteControlCmd {
        CMD_OPEN_REMOTE,
        CMD_PASSTHROUGH,
        CMD_OTHER
    }

    public static int BATTYPE_LEVEL_1 = 1;
    public static int BATTYPE_LEVEL_3 = 3;
    public static int BATTYPE_LEVEL_5 = 5;
    public static int BATTYPE_LEVEL_9 = 9;


    /**
     * Auth type codes 0 to 4; village forever and village temp sit between the two key variants.
     */
    int AUTH_TYPE_KEY_TEMP = 0;
    int AUTH_TYPE_VILLAGE_FOREVER = 1;
    int AUTH_TYPE_VILLAGE_TEMP = 2;
    int AUTH_TYPE_KEY_FOREVER = 3;
    int AUTH_TYPE_VILLAGE_APPLY = 4; // 临时被邀请人员的钥匙

}
