/*
 * A read-only holder of an init answer's file id and remote base commit id, assigned only from
 * outside.
 */
package com.sytetro.app.sync.model;

public class InitResponse {

    private String fileId;
    private String remoteBaseCommitId;

    public String getFileId() {
        return fileId;
    }

    public String getRemoteBaseCommitId() {
        return remoteBaseCommitId;
    }
}
