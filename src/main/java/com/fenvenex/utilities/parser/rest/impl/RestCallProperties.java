package com.fenvenex.utilities.parser.rest.impl;

import java.util.LinkedHashMap;

/**
 * The request headers of a REST call, by name.
 */
public class RestCallProperties extends LinkedHashMap<String,String> {
}
