/*
 * Process-wide static values shared across the app: mutable session fields for the current token,
 * salt and selected index, plus fixed page-size choices, a list of codes and the user field names.
 */
package com.quavora.assessment.activation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppConstants {
    public static String currentAuthToken = "";
    public static String currentSalt = "";
    public static int selectedIndex = -1;

    public static final CharSequence[] pageSizeOptions = {"150", "250", "500", "750", "1000"};

    public static final List supportedCodes = new ArrayList<>(
            Arrays.asList(
                    25,
                    24
            )
    );

    public static final String[] userFieldNames = {
            "username", "password", "passkey",
            "name", "mobile", "email",
            "customanswer1", "customanswer2", "customanswer3"
    };
}
