/*
 * Declares an empty public class that has no fields, methods or behaviour.
 */
package com.dravetec.android.riders.api.services.experimental;

public class MYandexAPI {
}
