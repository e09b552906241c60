package com.sytetro.app.sync.httpClient;

/**
 * JGit's HTTP connection factory on Apache HttpClient, set for every JGit HTTP transport by the mojos.
 */
public class HttpClientConnectionFactory extends org.eclipse.jgit.transport.http.apache.HttpClientConnectionFactory {
}
