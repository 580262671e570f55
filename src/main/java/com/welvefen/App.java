/*
 * Builds a LicenseManager for a fixed app id, giving it an in-memory license file manager and two
 * validation strategies, then prints what validateLicense returns.
 */
package com.welvefen;

import com.welvefen.license.LicenseManager;
import com.welvefen.license.file.InMemoryLicenseFileManager;
import com.welvefen.license.strategy.IdentifiedServerValidationStrategy;
import com.welvefen.license.strategy.LicenseFileValidationStrategy;
import com.welvefen.license.strategy.ValidationStrategy;
import com.welvefen.license.utils.LicenseDetails;

public class App {

    public static void main(String[] args) {
        String appId = "appId";

        String apiKey = "user123";

        // The array lists the server check, built from the LICENSE_API value and the API key,
        // before the license file check.
        LicenseManager manager = new LicenseManager(appId, new InMemoryLicenseFileManager(),
                new ValidationStrategy[]{new IdentifiedServerValidationStrategy(LicenseDetails.LICENSE_API, apiKey),
                new LicenseFileValidationStrategy()});

        System.out.println(manager.validateLicense());

    }
}
