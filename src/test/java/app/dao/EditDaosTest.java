/*
 * Robolectric tests that take each editing DAO through a full add, change, list and delete cycle
 * on a freshly built database. Each test starts by deleting the data file and running
 * DatabaseUpgrader.initDatabase, so the shipped rows are present and nothing carries over between
 * tests. The file is deleted again afterwards. The assertions rely on each load call refilling the
 * shared rows list, replacing its previous contents rather than appending to them.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import app.database.DataPaths;
import app.database.DatabaseUpgrader;
import app.model.CharValueItem;
import app.model.CustomerInfo;
import app.model.DbCaseData;
import app.model.SmsTemplate;
import app.model.TagGroup;
import app.model.TagInfo;
import app.model.TagItem;
import app.model.TagValue;
import app.util2.PhoneUtils;
import model.Appointment;
import model.BlackListInfo;
import model.CaseCharInfo;

@RunWith(RobolectricTestRunner.class)
public class EditDaosTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The database file sits under DataPaths.basePath as se_data; deleting it is what makes
     * initDatabase build a new one.
     */
    private final File dataFile = new File(DataPaths.basePath + "se_data");
    /**
     * Reused by every load call in a test; a load that appended without clearing would break the
     * size assertions.
     */
    private final List<Map<String, Object>> rows = new ArrayList<>();

    @Before
    public void layOutDatabase() {
        // Deleting before setup also covers a file left behind by an earlier run that stopped
        // before removeDatabase.
        dataFile.delete();
        DatabaseUpgrader.initDatabase(context);
    }

    @After
    public void removeDatabase() {
        dataFile.delete();
    }

    @Test
    public void blackListNumbersAreAddedChangedListedAndDeleted() {
        BlackListDao dao = new BlackListDao(context);
        BlackListInfo item = new BlackListInfo();
        item.setBlackId("b1");
        // Stored with dashes, so the next assertion shows that existsByPhone finds the number
        // without them.
        item.setPhoneNumber("138-0000-0001");
        item.setMark("Spam");

        assertTrue(dao.insertBlackItem(item));
        assertTrue(dao.existsByPhone("13800000001"));
        item.setPhoneNumber("13800000002");
        item.setMark("Rude");
        assertTrue(dao.updateBlackItem(item));
        dao.loadAllBlackItems(rows);
        assertEquals(1, rows.size());
        assertEquals("13800000002", rows.get(0).get("phone_number"));
        assertEquals("Rude", rows.get(0).get("mark"));
        // The old number must no longer be found, which shows the update replaced the row and did
        // not add one.
        assertFalse(dao.existsByPhone("13800000001"));
        dao.deleteById("b1");
        dao.loadAllBlackItems(rows);
        assertEquals(0, rows.size());
    }

    @Test
    public void tagsAreAddedChangedListedAndDeleted() {
        TagDao tags = new TagDao(context);
        TagGroup group = new TagGroup();
        group.setBusinessId("9");
        group.setName("Budget");
        group.setShowIndex("1");
        assertTrue(tags.addTagGroup(group));
        tags.loadTagGroups(rows, "9");
        // The DAO generates the group id, so it is read back from the listed row before a value
        // can be attached to it.
        String groupId = rows.get(0).get("id").toString();
        TagValue value = new TagValue();
        value.setBusinessId("9");
        value.setGroupId(groupId);
        value.setName("Under 10k");
        assertTrue(tags.addTagValue(value));
        List<TagItem> values = new ArrayList<>();
        tags.loadTagValues(values, groupId);
        assertEquals("Under 10k", values.get(0).getName());

        value = tags.getTagValue(values.get(0).getId());
        value.setName("Under 20k");
        assertTrue(tags.updateTagValue(value));
        group = tags.getTagGroup(groupId);
        group.setName("Spend");
        assertTrue(tags.updateTagGroup(group));
        assertEquals("Spend", tags.getTagGroup(groupId).getName());
        assertEquals("Under 20k", tags.getTagValue(values.get(0).getId()).getName());

        // Deleting a group must also remove its values, which is checked by loading both lists
        // afterwards.
        tags.deleteTagGroup(groupId);
        tags.loadTagGroups(rows, "9");
        tags.loadTagValues(values, groupId);
        assertEquals(0, rows.size());
        assertEquals(0, values.size());

        TrackTagDao statusTags = new TrackTagDao(context);
        // Track tag "5" and the expected count of five active group-1 tags both come from the
        // shipped data that initDatabase creates.
        TagInfo tag = statusTags.getTrackTag("5");
        tag.setTagsName("Invalid");
        tag.setIsUse("N");
        assertTrue(statusTags.updateTrackTag(tag));
        statusTags.loadActiveGroup1Tags(rows);
        assertEquals(5, rows.size());
        assertEquals("Invalid", statusTags.getTrackTag("5").getTagsName());
    }

    @Test
    public void customFieldsAndTheirValuesAreAddedChangedListedAndDeleted() {
        CaseCharDao fields = new CaseCharDao(context);
        CaseCharInfo field = new CaseCharInfo();
        field.setCharId("f1");
        field.setCharName("Budget");
        // The field's column "character4" must match the data column written later through
        // setCharacter4, because loadCharValues reports that column for this field.
        field.setCharDatatype("2");
        field.setTrackId("t1");
        field.setCharMulti("N");
        field.setCharUnit("");
        field.setCharNull("Y");
        field.setCharRows(2);
        field.setColumnName("character4");
        assertTrue(fields.insertChar(field));
        field.setCharName("Spend");
        assertTrue(fields.updateChar(field));
        fields.loadCharList(rows, "t1");
        assertEquals("Spend", rows.get(0).get("char_name"));

        DbCaseValueDao values = new DbCaseValueDao(context);
        // Both values are tied to track t1 and field f1 through the value helper at the end of the
        // class.
        assertTrue(values.insertValue(value("v1", "Low")));
        assertTrue(values.insertValue(value("v2", "High")));
        CharValueItem low = values.findValue("v1");
        low.setValueName("Medium");
        assertTrue(values.updateValue(low));
        values.deleteValue("v2");
        values.loadValues(rows, "t1", "f1");
        assertEquals(1, rows.size());
        // loadValues returns the value name under the key "ListItemTitle".
        assertEquals("Medium", rows.get(0).get("ListItemTitle"));

        DbCaseDataDao data = new DbCaseDataDao(context);
        DbCaseData phoneData = new DbCaseData();
        phoneData.setPhoneId("p1");
        phoneData.setTrackId("t1");
        phoneData.setCharacter4("Low");
        assertTrue(data.insertData(phoneData));
        phoneData.setCharacter4("Medium");
        assertTrue(data.updateData(phoneData));
        // The three shipped quick fields come first, then the track's own.
        data.loadCharValues(rows, "t1", "p1");
        assertEquals(4, rows.size());
        assertEquals("Spend", rows.get(3).get("name"));
        assertEquals("Medium", rows.get(3).get("value"));
        // One data row exists, for phone p1, so the field is counted as used once.
        assertEquals(1, fields.countDataRows("f1"));

        fields.deleteChar("f1");
        // findChar returns an empty object for a missing id, not null, so its charId is null.
        assertNull(fields.findChar("f1").getCharId());
        // Deleting the field clears its column in existing data rows to "".
        assertEquals("", data.findData("p1", "t1").getCharacter4());
        values.loadValues(rows, "t1", "f1");
        assertEquals(0, rows.size());
    }

    @Test
    public void appointmentsAreAddedListedMarkedReadAndDeleted() {
        CustomerInfo phone = new CustomerInfo();
        phone.setPhoneId("p1");
        phone.setTrackId("quick");
        phone.setPhoneType("1");
        phone.setPhoneNumber("13800000001");
        phone.setCustomerName("Li");
        phone.setNeedCall("N");
        // A phone row for p1 must exist so that findDetailById can supply the customer name "Li".
        new TrackPhoneDao(context).insertPhone(phone);
        AppointmentDao dao = new AppointmentDao(context);
        Calendar soon = Calendar.getInstance();
        // A notice time one minute ahead already counts as due for getDueAppointmentId.
        soon.add(Calendar.MINUTE, 1);
        Appointment appointment = new Appointment();
        appointment.setAppointmentId("a1");
        appointment.setPhoneId("p1");
        appointment.setTrackId("quick");
        appointment.setContent("Send the quote");
        appointment.setNoticeTime(PhoneUtils.formatDateTime(soon));
        appointment.setEventId("12");

        assertTrue(dao.insertAppointment(appointment));
        assertEquals("a1", dao.getDueAppointmentId());
        assertEquals("Li", dao.findDetailById("a1").getCName());
        // With "" as the filter argument the new appointment is listed.
        dao.loadAppointmentList(rows, "");
        assertEquals("Send the quote", rows.get(0).get("content"));
        dao.markAsRead("a1");
        // Once marked as read the appointment is no longer due, and that is reported as "" rather
        // than null.
        assertEquals("", dao.getDueAppointmentId());
        dao.deleteAppointment("a1");
        dao.loadAppointmentList(rows, "");
        assertEquals(0, rows.size());
    }

    @Test
    public void smsTemplatesAreAddedChangedListedAndDeleted() {
        SmsTemplateDao dao = new SmsTemplateDao(context);
        SmsTemplate template = new SmsTemplate();
        template.setTemplateId("s1");
        template.setTemplateName("Hello");
        // The braced placeholder is stored verbatim through insert and update.
        template.setTemplateContent("Hi {客户名称}");

        assertTrue(dao.insertTemplate(template));
        template.setTemplateContent("Hello {客户名称}");
        assertTrue(dao.updateTemplate(template));
        dao.loadTemplates(rows);
        // The shipped birthday template is listed after the newer one.
        assertEquals(2, rows.size());
        assertEquals("Hello {客户名称}", rows.get(0).get("template_content"));
        dao.deleteTemplate("s1");
        dao.loadTemplates(rows);
        // Only the shipped template remains after the delete.
        assertEquals(1, rows.size());
    }

    /**
     * Builds a value for track t1 and field f1, the field created in
     * customFieldsAndTheirValuesAreAddedChangedListedAndDeleted.
     */
    private static CharValueItem value(String valueId, String name) {
        CharValueItem item = new CharValueItem();
        item.setValueId(valueId);
        item.setTrackId("t1");
        item.setCharId("f1");
        item.setValueName(name);
        return item;
    }
}
