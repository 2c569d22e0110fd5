/*
 * Holds one phone's custom field values in forty numbered String slots, character1 to character40,
 * next to the phone and track ids. Each slot has its own getter and setter and there is no indexed
 * access, so code that picks a slot by number has to branch over the named methods. Unset slots
 * stay null, and values are stored as given, with no length or type checks.
 */
package app.model;

/**
 * The custom field values of a phone (dbcase_data row).
 */
public class DbCaseData {
    /**
     * phoneId and trackId are Strings like the other model classes' ids; nothing here checks them.
     */
    private String phoneId;
    private String trackId;
    /**
     * lastMdDate is held as text; nothing in this class parses or fills it in.
     */
    private String lastMdDate;
    /**
     * Slots are told apart only by their number, so code that reads slot n must call the getter
     * with that same number.
     */
    private String character1;
    private String character2;
    private String character3;
    private String character4;
    private String character5;
    private String character6;
    private String character7;
    private String character8;
    private String character9;
    private String character10;
    private String character11;
    private String character12;
    private String character13;
    private String character14;
    private String character15;
    private String character16;
    private String character17;
    private String character18;
    private String character19;
    private String character20;
    private String character21;
    private String character22;
    private String character23;
    private String character24;
    private String character25;
    private String character26;
    private String character27;
    private String character28;
    private String character29;
    private String character30;
    private String character31;
    private String character32;
    private String character33;
    private String character34;
    private String character35;
    private String character36;
    private String character37;
    private String character38;
    private String character39;
    /**
     * character40 is the last slot; a 41st would need its own field, getter and setter, since
     * nothing loops over the slots.
     */
    private String character40;

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public void setLastMdDate(String lastMdDate) {
        this.lastMdDate = lastMdDate;
    }

    /**
     * Each getter returns the stored String unchanged, or null when its setter was never called.
     */
    public String getCharacter1() {
        return character1;
    }

    /**
     * Each setter overwrites its slot; passing null clears it.
     */
    public void setCharacter1(String character1) {
        this.character1 = character1;
    }

    public String getCharacter2() {
        return character2;
    }

    public void setCharacter2(String character2) {
        this.character2 = character2;
    }

    public String getCharacter3() {
        return character3;
    }

    public void setCharacter3(String character3) {
        this.character3 = character3;
    }

    public String getCharacter4() {
        return character4;
    }

    public void setCharacter4(String character4) {
        this.character4 = character4;
    }

    public String getCharacter5() {
        return character5;
    }

    public void setCharacter5(String character5) {
        this.character5 = character5;
    }

    public String getCharacter6() {
        return character6;
    }

    public void setCharacter6(String character6) {
        this.character6 = character6;
    }

    public String getCharacter7() {
        return character7;
    }

    public void setCharacter7(String character7) {
        this.character7 = character7;
    }

    public String getCharacter8() {
        return character8;
    }

    public void setCharacter8(String character8) {
        this.character8 = character8;
    }

    public String getCharacter9() {
        return character9;
    }

    public void setCharacter9(String character9) {
        this.character9 = character9;
    }

    public String getCharacter10() {
        return character10;
    }

    public void setCharacter10(String character10) {
        this.character10 = character10;
    }

    public String getCharacter11() {
        return character11;
    }

    public void setCharacter11(String character11) {
        this.character11 = character11;
    }

    public String getCharacter12() {
        return character12;
    }

    public void setCharacter12(String character12) {
        this.character12 = character12;
    }

    public String getCharacter13() {
        return character13;
    }

    public void setCharacter13(String character13) {
        this.character13 = character13;
    }

    public String getCharacter14() {
        return character14;
    }

    public void setCharacter14(String character14) {
        this.character14 = character14;
    }

    public String getCharacter15() {
        return character15;
    }

    public void setCharacter15(String character15) {
        this.character15 = character15;
    }

    public String getCharacter16() {
        return character16;
    }

    public void setCharacter16(String character16) {
        this.character16 = character16;
    }

    public String getCharacter17() {
        return character17;
    }

    public void setCharacter17(String character17) {
        this.character17 = character17;
    }

    public String getCharacter18() {
        return character18;
    }

    public void setCharacter18(String character18) {
        this.character18 = character18;
    }

    public String getCharacter19() {
        return character19;
    }

    public void setCharacter19(String character19) {
        this.character19 = character19;
    }

    public String getCharacter20() {
        return character20;
    }

    public void setCharacter20(String character20) {
        this.character20 = character20;
    }

    public String getCharacter21() {
        return character21;
    }

    public void setCharacter21(String character21) {
        this.character21 = character21;
    }

    public String getCharacter22() {
        return character22;
    }

    public void setCharacter22(String character22) {
        this.character22 = character22;
    }

    public String getCharacter23() {
        return character23;
    }

    public void setCharacter23(String character23) {
        this.character23 = character23;
    }

    public String getCharacter24() {
        return character24;
    }

    public void setCharacter24(String character24) {
        this.character24 = character24;
    }

    public String getCharacter25() {
        return character25;
    }

    public void setCharacter25(String character25) {
        this.character25 = character25;
    }

    public String getCharacter26() {
        return character26;
    }

    public void setCharacter26(String character26) {
        this.character26 = character26;
    }

    public String getCharacter27() {
        return character27;
    }

    public void setCharacter27(String character27) {
        this.character27 = character27;
    }

    public String getCharacter28() {
        return character28;
    }

    public void setCharacter28(String character28) {
        this.character28 = character28;
    }

    public String getCharacter29() {
        return character29;
    }

    public void setCharacter29(String character29) {
        this.character29 = character29;
    }

    public String getCharacter30() {
        return character30;
    }

    public void setCharacter30(String character30) {
        this.character30 = character30;
    }

    public String getCharacter31() {
        return character31;
    }

    public void setCharacter31(String character31) {
        this.character31 = character31;
    }

    public String getCharacter32() {
        return character32;
    }

    public void setCharacter32(String character32) {
        this.character32 = character32;
    }

    public String getCharacter33() {
        return character33;
    }

    public void setCharacter33(String character33) {
        this.character33 = character33;
    }

    public String getCharacter34() {
        return character34;
    }

    public void setCharacter34(String character34) {
        this.character34 = character34;
    }

    public String getCharacter35() {
        return character35;
    }

    public void setCharacter35(String character35) {
        this.character35 = character35;
    }

    public String getCharacter36() {
        return character36;
    }

    public void setCharacter36(String character36) {
        this.character36 = character36;
    }

    public String getCharacter37() {
        return character37;
    }

    public void setCharacter37(String character37) {
        this.character37 = character37;
    }

    public String getCharacter38() {
        return character38;
    }

    public void setCharacter38(String character38) {
        this.character38 = character38;
    }

    public String getCharacter39() {
        return character39;
    }

    public void setCharacter39(String character39) {
        this.character39 = character39;
    }

    public String getCharacter40() {
        return character40;
    }

    public void setCharacter40(String character40) {
        this.character40 = character40;
    }
}
