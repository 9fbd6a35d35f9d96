// Stand-in for the analysis platform's service API: the locale of the client a request comes from.
package com.garmetro.apollo.service;

import java.util.Locale;

public interface IClientLocaleProvider {
    Locale get();
}
