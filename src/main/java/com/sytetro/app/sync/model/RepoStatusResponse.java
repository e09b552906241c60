/*
 * A read-only holder of a status answer's last pulled commit id.
 */
package com.sytetro.app.sync.model;

public class RepoStatusResponse {

    private String lastPulledCommitId;

    public String getLastPulledCommitId() {
        return lastPulledCommitId;
    }
}
