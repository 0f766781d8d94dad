package com.garteren.navigation.sdk;

/** A search request containing the town and optional postcode. */
public class SearchRequest {
}
