-- The schema and seed rows of res/raw/mydb, the database file that the app lays out on first start.
-- Made with (after deleting the old file): python3 -c "import sqlite3;c=sqlite3.connect('src/main/res/raw/mydb');c.executescript(open('src/main/db/schema.sql').read());c.close()"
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

-- Rows step a1070 of DatabaseUpgrader gives an upgraded file; a new file starts with them too.
INSERT INTO tags_group(id,bussiness_id,name,show_index) VALUES
 (1,1,'沟通情况',1), (2,1,'资金用途',2), (3,1,'期望额度',3), (4,1,'客户资质',4), (5,2,'需求产品',1), (6,2,'需求面积',2),
 (7,2,'关注点',3), (8,2,'跟进进程',1), (9,3,'倾向风格',2), (10,3,'关注点',3), (11,3,'用途',4), (12,4,'沟通情况',1),
 (13,4,'对接人',2), (14,4,'使用情况',3), (15,5,'沟通情况',1), (16,5,'对接人',2), (17,6,'课程',1), (18,6,'目标',2),
 (19,6,'关注点',3), (20,7,'沟通情况',1), (21,7,'目前状态',2), (22,7,'微信跟进',3), (23,8,'产品',1), (24,8,'沟通情况',2),
 (25,8,'微信跟进',3);
INSERT INTO tags_value(id,bussiness_id,group_id,name) VALUES
 (1,1,1,'愿意沟通'), (2,1,1,'拒接'), (3,1,1,'空号'), (4,1,1,'关机'), (5,1,1,'不需要'), (6,1,1,'停机'),
 (7,1,1,'未接'), (8,1,1,'通话中'), (9,1,2,'经营'), (10,1,2,'消费'), (11,1,3,'3万以下'), (12,1,3,'3~10万'),
 (13,1,3,'10~50万'), (14,1,3,'50~200万'), (15,1,4,'公积金'), (16,1,4,'保单'), (17,1,4,'车子'), (18,1,4,'房子'),
 (19,1,4,'打卡工资'), (20,1,4,'营业执照'), (21,2,5,'新房'), (22,2,5,'二手房'), (23,2,6,'90平'), (24,2,6,'150平'),
 (25,2,6,'200平'), (26,2,7,'学区'), (27,2,7,'生活'), (28,2,7,'投资'), (29,2,8,'电话沟通'), (30,2,8,'线下看房'),
 (31,2,8,'沟通议价'), (32,3,9,'北欧'), (33,3,9,'现代简约'), (34,3,9,'中式'), (35,3,9,'美式'), (36,3,10,'材料环保'),
 (37,3,10,'设计师能力'), (38,3,10,'收纳设计'), (39,3,11,'婚房'), (40,3,11,'出租'), (41,3,11,'老人'), (42,4,12,'愿意沟通'),
 (43,4,12,'不需要'), (44,4,12,'拒接'), (45,4,12,'空号'), (46,4,13,'客服'), (47,4,13,'商务'), (48,4,13,'决策人'),
 (49,4,14,'首次接触产品'), (50,4,14,'用过同类产品'), (51,4,14,'正在考虑更换'), (52,5,15,'愿意沟通'), (53,5,15,'不需要'), (54,5,15,'拒接'),
 (55,5,15,'空号'), (56,5,16,'客服'), (57,5,16,'商务'), (58,5,16,'决策人'), (59,6,17,'舞蹈'), (60,6,17,'音乐'),
 (61,6,17,'书法'), (62,6,17,'运动'), (63,6,18,'提成绩'), (64,6,18,'养兴趣'), (65,6,19,'价格'), (66,6,19,'一对一'),
 (67,7,20,'愿意沟通'), (68,7,20,'不需要'), (69,7,20,'拒接'), (70,7,20,'空号'), (71,7,21,'在玩'), (72,7,21,'不玩'),
 (73,7,21,'没玩过'), (74,7,22,'已加微信'), (75,7,22,'加微信失败'), (76,8,23,'产品1'), (77,8,23,'产品2'), (78,8,23,'产品3'),
 (79,8,24,'愿意沟通'), (80,8,24,'拒接'), (81,8,24,'空号'), (82,8,24,'关机'), (83,8,24,'不需要'), (84,8,24,'停机'),
 (85,8,24,'未接'), (86,8,24,'通话中'), (87,8,25,'已加微信'), (88,8,25,'加微信失败');
INSERT INTO dbcase_chars(char_id,char_name,char_datatype,char_decimal,track_id,char_sequence,char_multi,char_unit,char_null,char_rows,column_name,last_md_date) VALUES
 ('8b9d5fc3-35c8','公司名称',2,0,'quick',0,'N','','Y',2,'character1','2020-01-01 00:00:00'),
 ('8389e165-33aa','生日',2,0,'quick',1,'N','','Y',2,'character2','2020-01-01 00:00:00'),
 ('282c453c-49fe','年龄',1,0,'quick',2,'N','岁','Y',2,'character3','2020-01-01 00:00:00');
INSERT INTO sms_template(template_id,template_name,template_content,create_date) VALUES
 ('new','生日祝福','您好{客户名称}，{生日}是您的生日，祝您生日快乐，事业有成，步步高升！感谢您的信任和支持，期待未来继续携手前行，共创辉煌！','2020-01-01 00:00:00');
INSERT INTO track_list(track_id,track_name,is_delete,create_date,phone_total,call_total,willing_total,is_quick,tags_group_id,show_index) VALUES
 ('8b9d5fc3','主动来电','N','2020-01-01 00:00:00',0,0,0,'Y',1,1),
 ('8389e165','他人介绍','N','2020-01-01 00:00:00',0,0,0,'Y',1,2),
 ('282c453c','扫楼获得','N','2020-01-01 00:00:00',0,0,0,'Y',1,3),
 ('369cf1c0','个人资源','N','2020-01-01 00:00:00',0,0,0,'Y',1,4),
 ('0ed76aa5','其他','N','2020-01-01 00:00:00',0,0,0,'Y',1,5);
