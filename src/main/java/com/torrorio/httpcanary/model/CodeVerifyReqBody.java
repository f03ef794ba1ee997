package com.torrorio.httpcanary.model;

/**
 * Request body that LicenseGuard sends to have an activation code and its token checked.
 */
public class CodeVerifyReqBody {

    public String code;
    public String token;

    public CodeVerifyReqBody(String code, String token) {
        this.code = code;
        this.token = token;
    }
}
