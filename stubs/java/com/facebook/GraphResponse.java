/*
 * Stand-in for the Facebook SDK's Graph response, which the app receives and does not read.
 */
package com.facebook;

public class GraphResponse {
}
