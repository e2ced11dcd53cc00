package com.norvalio.main.common;

/**
 * Holds only group type string constants and declares no methods.
 */
public interface GroupTypes {

    // for assignment type.
    public final static String TYPE_ASSIGNMENT = "assignment";

    // security role type
    public final static String TYPE_SECURITY_ROLE = "security-role";


}
