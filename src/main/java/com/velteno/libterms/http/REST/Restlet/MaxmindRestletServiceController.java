package com.velteno.libterms.http.REST.Restlet;

import com.velteno.libterms.http.REST.TermsConfigurationRESTService;
import com.velteno.libterms.http.TermsConfigurationDownloadResult;
import com.velteno.libterms.model.MaxmindResult;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.TermsLog;
import com.fasterxml.jackson.databind.DeserializationFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class MaxmindRestletServiceController implements TermsConfigurationRESTService {
// --------------------- Interface TermsConfigurationRESTService ---------------------


    /**
     * download the terms configuration from the MaxMind country lookup service
     *
     * @return a TermsConfigurationDownloadResult object encapsulating the TermsConfig object
     * and whether the next download may succeed
     */
    @Override
    public TermsConfigurationDownloadResult downloadConfiguration()
    {

        // These defaults are returned for any outcome not handled below: a null config with
        // canTryAgain true, so callers treat it as a retryable failure.
        TermsConfig oConfig = null;
        boolean oCanTryAgain = true;

        // With its default error handler, RestTemplate raises 4xx responses as
        // HttpClientErrorException, so the catch below applies the same 4xx rule as the status
        // check inside this block.
        try
        {

            // The account ID and licence key go out as HTTP basic auth on this single request.
            HttpBasicAuthentication auth = new HttpBasicAuthentication("YOUR_MAXMIND_ACCOUNT_ID",
                    "YOUR_MAXMIND_LICENSE_KEY");

            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setAuthorization(auth);
            requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

            RestTemplate restTemplate = new RestTemplate();

            MappingJackson2HttpMessageConverter jsonHttpMessageConverter = new MappingJackson2HttpMessageConverter();

            List<MediaType> supportedMediaTypes = new ArrayList<MediaType>();
            // The service replies with this vendor JSON media type, which the standard JSON
            // converter would not accept.
            supportedMediaTypes.add(new MediaType("application", "vnd.maxmind.com-country+json"));
            jsonHttpMessageConverter.setSupportedMediaTypes(supportedMediaTypes);

            // Ignore the response fields we are not interested in
            jsonHttpMessageConverter.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // Appended after the default converters rather than replacing them, so they still
            // handle other content types.
            restTemplate.getMessageConverters().add(jsonHttpMessageConverter);

            ResponseEntity<MaxmindResult> response = restTemplate.exchange
                    (System.getProperty("maxmind.url", "https://geoip.maxmind.com/geoip/v2.1/country/me"),
                            HttpMethod.GET, new HttpEntity<Object>(requestHeaders), MaxmindResult.class);
            // Only a 2xx status yields a config. Other statuses that are neither 2xx nor 4xx leave
            // the config null and canTryAgain true.
            if (response.getStatusCode().value() >= 200 && response.getStatusCode().value() < 299)
            {

                // This assumes the body is present on success.
                TermsLog.d("MaxmindRestletServiceController", "Got country: " +
                        (response.getBody().getCountry() != null ? response.getBody().getCountry().getIso_code() : null));

                // This throws IllegalStateException when the country or its ISO code is missing.
                // That exception reaches the generic catch, where it is logged and rethrown.
                oConfig = response.getBody().asTermsConfig();

            }
            // Server returned an unrecoverable error code, so set canTryAgain to false
            else if (response.getStatusCode().value() >= 400 && response.getStatusCode().value() < 499)
            {
                TermsLog.w("MaxmindRestletServiceController", "Unrecoverable error from MaxMind: " +
                        response.getStatusCode().getReasonPhrase());
                oCanTryAgain = false;
            }


        }
        catch (HttpClientErrorException e)
        {

            // Server returned an unrecoverable error code, so set canTryAgain to false
            if (e.getStatusCode().value() >= 400 && e.getStatusCode().value() < 499)
            {
                // A 4xx status means the request or its credentials were rejected, so repeating it
                // unchanged will not succeed.
                TermsLog.w("MaxmindRestletServiceController", "Unrecoverable error from MaxMind: " +
                        e.getStatusCode().getReasonPhrase());
                oCanTryAgain = false;
            }
        }
        catch (Exception e)
        {
            TermsLog.e("MaxmindRestletServiceController", "Failed to download terms: " + e);
            e.printStackTrace();
            // Failures other than client errors are logged and propagated, so no result object is
            // returned for them.
            throw e;
        }
        return new TermsConfigurationDownloadResult(oConfig, oCanTryAgain);
    }
}
