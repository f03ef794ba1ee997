package com.torrorio.httpcanary.model;

/**
 * The server's answer to a CodeActivateReqBody: the status and, on success, the token with its
 * encrypted form, which PremiumActivateActivity verifies.
 */
public class CodeActivateResBody {

    public int status;
    public String token;
    public String encryptToken;
}
