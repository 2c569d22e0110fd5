/*
 * A data holder that describes one custom customer field: its name, its data type code, display
 * flags and the storage column that holds its values for a track. It has plain getters and setters
 * and no validation.
 */
package model;

/**
 * A custom customer field (dbcase_chars row).
 */
public class CaseCharInfo {
    private String charId;
    private String charName;
    /**
     * A code string, not a Java type; EditDaosTest uses "2".
     */
    private String charDatatype;
    /**
     * The int fields read 0 when never set; EditDaosTest leaves charDecimal and charSequence
     * unset.
     */
    private int charDecimal;
    private String trackId;
    private int charSequence;
    /**
     * charMulti and charNull hold "Y"/"N" flags as Strings in EditDaosTest.
     */
    private String charMulti;
    private String charUnit;
    private String charNull;
    private int charRows;
    /**
     * Names the per-phone data column that holds this field's value; in EditDaosTest "character4"
     * pairs with DbCaseData.setCharacter4, and deleting the field blanks that column.
     */
    private String columnName;
    /**
     * Has a setter but no getter in this class.
     */
    private String lastMdDate;

    public String getCharId() {
        return charId;
    }

    public void setCharId(String charId) {
        this.charId = charId;
    }

    public String getCharName() {
        return charName;
    }

    public void setCharName(String charName) {
        this.charName = charName;
    }

    public String getCharDatatype() {
        return charDatatype;
    }

    public void setCharDatatype(String charDatatype) {
        this.charDatatype = charDatatype;
    }

    public int getCharDecimal() {
        return charDecimal;
    }

    public void setCharDecimal(int charDecimal) {
        this.charDecimal = charDecimal;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public int getCharSequence() {
        return charSequence;
    }

    public void setCharSequence(int charSequence) {
        this.charSequence = charSequence;
    }

    public String getCharMulti() {
        return charMulti;
    }

    public void setCharMulti(String charMulti) {
        this.charMulti = charMulti;
    }

    public String getCharUnit() {
        return charUnit;
    }

    public void setCharUnit(String charUnit) {
        this.charUnit = charUnit;
    }

    public String getCharNull() {
        return charNull;
    }

    public void setCharNull(String charNull) {
        this.charNull = charNull;
    }

    public int getCharRows() {
        return charRows;
    }

    public void setCharRows(int charRows) {
        this.charRows = charRows;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setLastMdDate(String lastMdDate) {
        this.lastMdDate = lastMdDate;
    }
}
