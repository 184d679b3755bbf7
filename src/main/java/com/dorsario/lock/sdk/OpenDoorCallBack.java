package com.dorsario.lock.sdk;

/**
 * 自动开门回调
 */

public interface OpenDoorCallBack {
  /**
   * 开门成功
   */
  public void onSuccess();

  /**
   * 开门失败
   *
   * @param errCode 错误码
   *
   * @param errMsg 错误消息
   */
  public void onFail(int errCode, String errMsg);
}
