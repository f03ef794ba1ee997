package com.torrorio.httpcanary.model;

/**
 * Request body that PremiumActivateActivity sends to activate a code for an email; force is 1 or 0.
 */
public class CodeActivateReqBody {

    public String email;
    public String code;
    public int force;

    public CodeActivateReqBody(String email, String code, int force) {
        this.email = email;
        this.code = code;
        this.force = force;
    }
}
