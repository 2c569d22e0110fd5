-- The schema and seed rows of res/raw/mydb, the database file that the app lays out on first start.
-- Made with: python3 -c "import sqlite3;c=sqlite3.connect('src/main/res/raw/mydb');c.executescript(open('src/main/db/schema.sql').read());c.close()"
CREATE TABLE sys_pass(pass_id nvarchar(36), pass_value nvarchar(200));
CREATE TABLE track_list(track_id nvarchar(36) NOT NULL PRIMARY KEY, track_name nvarchar(36), is_delete nvarchar(1), create_date datetime, phone_total int, call_total int, willing_total int, is_quick nvarchar(1), tags_group_id nvarchar(36), dbcase_type_id nvarchar(36), show_index int);
CREATE TABLE track_phones(phone_id nvarchar(36) NOT NULL PRIMARY KEY, track_id nvarchar(36), create_date datetime, phone_type nvarchar(1), phone_number nvarchar(20), c_name nvarchar(36), phone_loc_province nvarchar(20), phone_loc_city nvarchar(20), phone_oper nvarchar(1), need_call nvarchar(1), tags_id nvarchar(36), willing_tags_id nvarchar(36), call_times int, last_call_id nvarchar(36), mark nvarchar(200), is_customer nvarchar(1), other_tags nvarchar(64), willing_date datetime, last_log_id nvarchar(36), data_from nvarchar(1), tmp_a nvarchar(1));
CREATE TABLE track_calls(call_id nvarchar(36) NOT NULL PRIMARY KEY, track_id nvarchar(36), phone_id nvarchar(36), call_begin datetime, call_end datetime, call_len int, call_status nvarchar(1), call_sim int, call_prefix nvarchar(10), record_path nvarchar(100), call_log nvarchar(200), type int, sys_call_id int);
CREATE TABLE track_tags(tags_id nvarchar(36) PRIMARY KEY, tags_group_id nvarchar(36), tags_name nvarchar(36), tags_color nvarchar(10), is_willing nvarchar(1), is_use nvarchar(1));
CREATE TABLE tags_group(id INTEGER PRIMARY KEY AUTOINCREMENT, bussiness_id INTEGER, name NVARCHAR(32), show_index INTEGER);
CREATE TABLE tags_value(id INTEGER PRIMARY KEY AUTOINCREMENT, bussiness_id INTEGER, group_id INTEGER, name NVARCHAR(32));
CREATE TABLE dbcase_chars(char_id nvarchar(36) PRIMARY KEY, char_name nvarchar(36), char_datatype int, char_decimal int, track_id nvarchar(36), char_sequence int, char_multi nvarchar(1), char_unit nvarchar(10), char_null nvarchar(1), char_rows int, column_name nvarchar(20), last_md_date datetime);
CREATE TABLE dbcase_data(phone_id nvarchar(48) PRIMARY KEY, track_id nvarchar(36), last_md_date datetime,
 character1 nvarchar(200), character2 nvarchar(200), character3 nvarchar(200), character4 nvarchar(200), character5 nvarchar(200),
 character6 nvarchar(200), character7 nvarchar(200), character8 nvarchar(200), character9 nvarchar(200), character10 nvarchar(200),
 character11 nvarchar(200), character12 nvarchar(200), character13 nvarchar(200), character14 nvarchar(200), character15 nvarchar(200),
 character16 nvarchar(200), character17 nvarchar(200), character18 nvarchar(200), character19 nvarchar(200), character20 nvarchar(200),
 character21 nvarchar(200), character22 nvarchar(200), character23 nvarchar(200), character24 nvarchar(200), character25 nvarchar(200),
 character26 nvarchar(200), character27 nvarchar(200), character28 nvarchar(200), character29 nvarchar(200), character30 nvarchar(200),
 character31 nvarchar(200), character32 nvarchar(200), character33 nvarchar(200), character34 nvarchar(200), character35 nvarchar(200),
 character36 nvarchar(200), character37 nvarchar(200), character38 nvarchar(200), character39 nvarchar(200), character40 nvarchar(200));
CREATE TABLE dbcase_values(value_id nvarchar(36) PRIMARY KEY, track_id nvarchar(36), char_id nvarchar(36), value_name nvarchar(100));
CREATE TABLE appointment(appointment_id nvarchar(36) NOT NULL PRIMARY KEY, phone_id nvarchar(36), track_id nvarchar(36), create_date datetime, content nvarchar(200), notice_time datetime, event_id int, has_read nvarchar(2));
CREATE TABLE black_list(black_id nvarchar(36) NOT NULL PRIMARY KEY, phone_number nvarchar(20), mark nvarchar(100), create_date datetime);
CREATE TABLE sms_record(sms_id nvarchar(36) NOT NULL PRIMARY KEY, sms_number nvarchar(20), sms_content nvarchar(256), create_date datetime);
CREATE TABLE sms_template(template_id nvarchar(36) PRIMARY KEY, template_name nvarchar(36), template_content nvarchar(500), create_date datetime);

INSERT INTO sys_pass(pass_id, pass_value) VALUES('version', '10');
INSERT INTO track_list(track_id, track_name, is_delete, create_date, phone_total, call_total, willing_total, is_quick, show_index)
 VALUES('quick', '快速拨号', 'N', '2020-01-01 00:00:00', 0, 0, 0, 'Y', 0);
INSERT INTO track_tags VALUES('1', '1', 'A类客户', '#E53935', 'N', 'Y');
INSERT INTO track_tags VALUES('2', '1', 'B类客户', '#FB8C00', 'N', 'Y');
INSERT INTO track_tags VALUES('3', '1', 'C类客户', '#1E88E5', 'N', 'Y');
INSERT INTO track_tags VALUES('4', '1', 'D类客户', '#43A047', 'N', 'Y');
INSERT INTO track_tags VALUES('5', '1', '无效客户', '#757575', 'N', 'Y');
INSERT INTO track_tags VALUES('6', '1', '黑名单', '#212121', 'N', 'Y');
INSERT INTO track_tags VALUES('7', '2', '初访', '#FF6600', 'Y', 'Y');
INSERT INTO track_tags VALUES('8', '2', '意向', '#6600CC', 'Y', 'Y');
INSERT INTO track_tags VALUES('9', '2', '报价', '#0066FF', 'Y', 'Y');
INSERT INTO track_tags VALUES('10', '2', '成交', '#33CC33', 'Y', 'Y');
INSERT INTO track_tags VALUES('11', '2', '终结', '#7F7F7F', 'Y', 'Y');
