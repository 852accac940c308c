package com.sysavan.react.opentok;

import java.util.Random;

/**
 * Subclasses supply the success and error callbacks. Each instance carries its permissions, both
 * messages and its own code.
 */
public abstract class RNPermissionHelperRequest
{
    /// Permissions request array.
    public final String [] permissions;

    /// Message to display when asking for permission.
    public final String permAsk;

    /// Message to display when asking for permission where the user has disabled prompting.
    public final String permAskFinal;

    /// Identifier for this request.
    public final Integer requestCode;

    // Default RNPermissionHelperRequest constructor.
    // @param perms Target permissions.
    // @param ask Ask message.
    // @param askFinal Ask message for users without prompting.
    public RNPermissionHelperRequest(String[] perms, String ask, String askFinal) {
        permissions = perms;
        permAsk = ask;
        permAskFinal = askFinal;
        // nextInt(Integer.MAX_VALUE) returns 0 to MAX_VALUE - 1, so the code lies between 1 and
        // Integer.MAX_VALUE and is never zero.
        requestCode = new Random().nextInt(Integer.MAX_VALUE) + 1;
    }

    // Success callback.
    public abstract void success();

    // Error callback.
    public abstract void error(RNPermissionHelper.ErrorStatus error, Exception e);
}
