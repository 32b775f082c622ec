/*
 * Stand-in for the Appsee SDK (com.appsee:appsee-android), which no registry here serves.
 * It only lets the app's code run: the stand-in records no sessions, so it never makes one of these.
 */
package com.appsee;

public class AppseeSessionEndedInfo {
}
