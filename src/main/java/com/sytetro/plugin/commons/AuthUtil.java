package com.sytetro.plugin.commons;

import com.sytetro.commons.io.Folder;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Logs in to Studio with a user name and password and ends that session.
 */
public class AuthUtil {

    private static final Logger logger = LoggerFactory.getLogger(AuthUtil.class);

    // The session of the last login, which logOut ends.
    private static String sessionCookie;

    private AuthUtil() {
    }

    /**
     * Logs in to the config's baseUrl, asking again while the login is refused, and gives the
     * Cookie header value of the session.
     */
    public static String getAuthCookie(Properties config) {
        String loginUrl = config.getProperty("baseUrl") + "/auth/login";
        for (; ; ) {
            MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            form.add("username", LogUtil.userStdin("\nEnter Studio username: "));
            form.add("password", LogUtil.userStdin("Enter Studio password: "));
            try {
                ResponseEntity<String> response = new RestTemplate().postForEntity(loginUrl, form, String.class);
                List<String> cookies = response.getHeaders().getOrDefault(HttpHeaders.SET_COOKIE, List.of());
                sessionCookie = cookies.stream().map(cookie -> cookie.split(";", 2)[0]).collect(Collectors.joining("; "));
                config.put("authType", "USERNAME_PASSWORD");
                return sessionCookie;
            } catch (HttpClientErrorException e) {
                if (e.getStatusCode() != HttpStatus.UNAUTHORIZED) {
                    throw e;
                }
                LogUtil.userStdoutWarn("Invalid username or password, please try again.");
            }
        }
    }

    /**
     * Ends the session of the last login at the folder's baseUrl; does nothing when none is open.
     */
    public static void logOut(Folder projectFolder) {
        if (sessionCookie == null) {
            return;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, sessionCookie);
        sessionCookie = null;
        String logoutUrl = StudioClientUtil.getConfigProperties(projectFolder).getProperty("baseUrl") + "/auth/logout";
        try {
            new RestTemplate().postForEntity(logoutUrl, new HttpEntity<>(headers), String.class);
        } catch (RestClientException e) {
            logger.warn("Failed to log out of Studio", e);
        }
    }
}
