/*
 * Generic Gson wrapper for a server reply: error code, message, typed payload.
 */
package com.dorsario.lock.library.domain;

import com.google.gson.annotations.SerializedName;

public class Result<Data> {
    @SerializedName("ErrorCode")
    public int errorCode;
    @SerializedName("Message")
    public String message;
    @SerializedName("Data")
    public Data data;

    /**
     * Zero counts as success, as does any positive code.
     */
    public boolean isSuccess(){
        return errorCode >= 0;
    }
}
