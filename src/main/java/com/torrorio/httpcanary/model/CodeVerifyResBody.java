package com.torrorio.httpcanary.model;

/**
 * The server's answer to a CodeVerifyReqBody; LicenseGuard reads only the status.
 */
public class CodeVerifyResBody {

    public int status;
}
