/*
 * Declares only an empty private class, with no members or behavior.
 */
package com.caldano.app.utils

private class SegmentsWorkerBackport
