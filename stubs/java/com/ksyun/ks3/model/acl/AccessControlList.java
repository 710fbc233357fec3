/* KS3 Android SDK replacement (stubs/; the SDK is served by no registry): only what the app calls. */
package com.ksyun.ks3.model.acl;

import java.util.ArrayList;
import java.util.List;

public class AccessControlList {
    private final List<Grant> grants = new ArrayList<Grant>();

    public void addGrant(Grant grant) {
        grants.add(grant);
    }

    public List<Grant> getGrants() {
        return grants;
    }
}
