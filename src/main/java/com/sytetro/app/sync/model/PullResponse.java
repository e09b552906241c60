package com.sytetro.app.sync.model;

/**
 * Studio answers a pull as it answers an init: the changes' file id and the remote base commit.
 */
public class PullResponse extends InitResponse {
}
