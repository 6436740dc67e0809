package de.norrator.rdio_android_sdk;

public final class R {
}
