/*
 * Sends an error report as a URL-encoded form POST to a path on the base URL given to
 * NetworkRequester. The form has two fields: a fixed sender value and the report text. The method
 * returns whatever the inherited execute returns, and exceptions from encoding or the request
 * propagate to the caller.
 */
package com.mivivia.mytunes;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import com.mivivia.android.util.NetworkRequester;

public final class ErrorReporter extends NetworkRequester {

    public ErrorReporter() {
        super("http://www.reports.example");
    }

    public final String sendErrorReport(String data) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", "MyTunes"));
        params.add(new BasicNameValuePair("message", data));

        // No query parameters are added; the report travels in the request body.
        final String url = super.buildUrl("/AMz46/error.php", (List) null);
        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(params));

        return super.execute(request, null, null);
    }
}
