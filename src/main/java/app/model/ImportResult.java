/*
 * Three import outcomes: success, nothing to import, or failure.
 */
package app.model;

public enum ImportResult {
    ImportSuccess,
    NoNeedImport,
    ImportFail
}
