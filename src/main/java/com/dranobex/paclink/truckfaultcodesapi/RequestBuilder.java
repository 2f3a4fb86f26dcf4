package com.dranobex.paclink.truckfaultcodesapi;

import okhttp3.HttpUrl;

public class RequestBuilder {

  /**
   * Builds an HTTPS URL on a fixed host. addPathSegments splits the path at each slash, and the
   * query pair is added without further encoding.
   */
  public static HttpUrl buildURL() {

    String domain = "www.api-truckfaultcodes.com";
    HttpUrl url = new HttpUrl.Builder()
        .scheme("https")
        .host(domain)
        .addPathSegments("articles/6821")
        .addEncodedQueryParameter("encodedName", "encodedValue")
        .build();

    return url;
  }
}
