/*
 * Pairs each server result name with its code as a String. The codes fall into three groups, 200
 * and 2xxx, 400 and 4xxx, and 500, and getResponseCode returns the text unchanged.
 */
package app.model;

public enum ServerResponseCode {
    Successful("200"),
    DiarySuccessful("2000"),
    NoMappingAccount("2002"),
    AlreadyExistRecord("2003"),
    MeasureDateFormatInvaild("2004"),

    RecordContentFormatError("400"),
    RecordContentFail("4001"),
    DataTypeInvaild("4004"),
    ParsingContentFail("4005"),
    ParamsEmpty("4006"),
    NeedParams("4007"),
    DecryptionFail("4008"),
    OtherError("4010"),

    ServerFail("500");

    private final String responseCode;

    ServerResponseCode(String code) {
        responseCode = code;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
