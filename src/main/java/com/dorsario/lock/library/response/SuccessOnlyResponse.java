package com.dorsario.lock.library.response;

/**
 * Uses the single-SUCC rules unchanged.
 */
public class SuccessOnlyResponse extends SuccessResponse {
}
