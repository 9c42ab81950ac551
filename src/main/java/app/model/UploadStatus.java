/*
 * Five upload outcome constants with no attached values.
 */
package app.model;

public enum UploadStatus {
    UnknownURL,
    InvalidURL,
    NoError,
    NoInternet,
    NoUploadRecord
}
