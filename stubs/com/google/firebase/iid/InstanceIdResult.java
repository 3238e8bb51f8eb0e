// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult: the instance id and its registration token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
