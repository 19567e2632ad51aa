/*
 * Thread-safe holder for the current LocalUser. After the first user is stored, later users are
 * copied into that same object instead of replacing it.
 */
package com.misaza.sdkbox.core.sdkbox;

public class SdkStorageProvider {

    private LocalUser localUser;

    public synchronized LocalUser getLocalUser() {
        return localUser;
    }

    public synchronized void resetLocalUser() {
        this.localUser = null;
    }

    /**
     * Passing null clears the user. Otherwise an existing user is updated in place via copyFrom,
     * so references handed out by getLocalUser stay current.
     */
    public synchronized void setLocalUser(LocalUser localUser) {
        if (this.localUser == null) {
            this.localUser = localUser;
        } else {
            if (localUser == null) {
                this.localUser = null;
            } else {
                this.localUser.copyFrom(localUser);
            }
        }
    }
}
