package sse.ngts.val2legacy.data.bean;

/**
 * One column name and its value, as written to a table.
 */
public class FieldInfo {
  private String fieldName;
  private String fieldValue;

  public FieldInfo(String fieldName, String fieldValue) {
    this.fieldName = fieldName;
    this.fieldValue = fieldValue;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getFieldValue() {
    return fieldValue;
  }

  @Override
  public String toString() {
    return fieldName + "=" + fieldValue;
  }
}
