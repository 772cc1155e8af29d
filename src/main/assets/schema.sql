CREATE TABLE sys_settei (
  pk_sys_settei INTEGER PRIMARY KEY,
  font_size INTEGER,
  app_lock INTEGER,
  password TEXT,
  username TEXT,
  web_userid TEXT,
  cal_renkei INTEGER,
  cal_name TEXT,
  chart_url TEXT,
  whatsnew_file_url TEXT,
  post_url TEXT,
  device_registration_url TEXT,
  update_url TEXT
);
INSERT INTO sys_settei VALUES (3, 14, 0, '', '', '', 0, '', '',
  'http://localhost:8790/news.tsv', 'http://localhost:8790/sync',
  'http://localhost:8790/register', 'http://localhost:8790/update.zip');

CREATE TABLE mst_nittei (pk_mst_nittei INTEGER PRIMARY KEY, kaisaibi TEXT, kaisaibi_naibu TEXT, kaisaibi_sort TEXT);
CREATE TABLE mst_kaijo (pk_mst_kaijo INTEGER PRIMARY KEY, kaijo_name TEXT, kaijo_ryakumei TEXT, map_file TEXT);
CREATE TABLE mst_kaijo_zahyo (fk_mst_kaijo INTEGER, zumen_no INTEGER, x1 INTEGER, y1 INTEGER, x2 INTEGER, y2 INTEGER);
CREATE TABLE mst_area_zahyo (area TEXT, x1 INTEGER, y1 INTEGER, x2 INTEGER, y2 INTEGER);
CREATE TABLE mst_pin_zahyo (fk_mst_kaijo INTEGER, type INTEGER, x INTEGER, y INTEGER);
CREATE TABLE mst_keisiki (pk_mst_keisiki INTEGER PRIMARY KEY, keisiki_name TEXT, keisiki_color TEXT);
CREATE TABLE mst_gakkai (pk_mst_gakkai INTEGER PRIMARY KEY, gakkai_name TEXT);
CREATE TABLE mst_bunya (pk_mst_bunya INTEGER PRIMARY KEY, bunya_name TEXT);
CREATE TABLE mst_session_attribute_name (pk_mst_session_attribute_name INTEGER PRIMARY KEY, attribute_name TEXT, display_order INTEGER);
CREATE TABLE mst_exhibitor_category (pk_mst_exhibitor_category INTEGER PRIMARY KEY, category_name TEXT, display_order INTEGER);
CREATE TABLE mst_rest_category_name (pk_mst_rest_category_name INTEGER PRIMARY KEY, category_name TEXT, display_order INTEGER);

CREATE TABLE trn_session (
  pk_trn_session INTEGER PRIMARY KEY,
  session_no TEXT,
  session_name TEXT,
  fk_mst_keisiki INTEGER,
  fk_mst_nittei INTEGER,
  fk_mst_kaijo INTEGER,
  fk_mst_gakkai INTEGER,
  start_time TEXT,
  end_time TEXT,
  kyosaisha_name TEXT,
  description TEXT
);
CREATE VIEW vw_session AS SELECT * FROM trn_session;
CREATE TABLE trn_session_attribute (fk_trn_session INTEGER, fk_mst_session_attribute_name INTEGER);
CREATE TABLE trn_nitteihyo_session_name (fk_trn_session INTEGER, nitteihyo_session_name TEXT);
CREATE TABLE trn_sikai (fk_trn_session INTEGER, display_order INTEGER, post TEXT, sikai_name TEXT, furigana TEXT, shozoku_list TEXT);
CREATE TABLE trn_sikai_shozoku (fk_trn_session INTEGER, display_order INTEGER, shozoku_name TEXT);
CREATE TABLE trn_endai (
  pk_trn_endai INTEGER PRIMARY KEY,
  fk_trn_session INTEGER,
  fk_mst_bunya INTEGER,
  endai_number TEXT,
  endai_name TEXT,
  shoroku TEXT,
  kyodo_clear TEXT,
  imgfile_name1 TEXT,
  imgfile_name2 TEXT
);
CREATE TABLE trn_chosha (fk_trn_endai INTEGER, display_order INTEGER, post TEXT, chosha_name TEXT, furigana TEXT, shozoku_list TEXT);
CREATE TABLE trn_chosha_shozoku (fk_trn_endai INTEGER, display_order INTEGER, shozoku_name TEXT);

CREATE TABLE trn_exhibitor (
  pk_trn_exhibitor INTEGER PRIMARY KEY,
  company TEXT,
  furigana TEXT,
  logo_url TEXT,
  web_site TEXT,
  booth TEXT,
  area TEXT,
  contents TEXT,
  contact_address TEXT,
  contact_tel TEXT,
  contact_fax TEXT,
  contact_name TEXT,
  contact_email TEXT,
  session_no TEXT
);
CREATE TABLE trn_exhibitor_category (fk_trn_exhibitor INTEGER, fk_mst_exhibitor_category INTEGER, display_order INTEGER);
CREATE TABLE trn_sisetu (
  pk_trn_sisetu INTEGER PRIMARY KEY,
  sisetu_name TEXT,
  category_l INTEGER,
  latitude REAL,
  longitude REAL,
  geodetic INTEGER,
  address TEXT,
  tel TEXT,
  image_url TEXT,
  url TEXT
);
CREATE TABLE trn_rest_category (fk_trn_sisetu INTEGER, fk_mst_rest_category_name INTEGER);
CREATE TABLE trn_banner (pk_trn_banner INTEGER PRIMARY KEY, image_file TEXT, url TEXT, duration INTEGER);

CREATE TABLE trn_bookmark (fk_trn_endai INTEGER);
CREATE TABLE trn_bookmark_other (type INTEGER, id INTEGER);
CREATE TABLE trn_bookmark_sikai_chosha (name TEXT);
CREATE TABLE trn_bookmark_shozoku (shozoku_name TEXT);
CREATE TABLE trn_calendar_event (fk_trn_session INTEGER, event_id INTEGER);
CREATE TABLE trn_alerm (fk_trn_session INTEGER);
CREATE TABLE trn_memo (pk_trn_memo INTEGER, type INTEGER, memo TEXT, last_modified TEXT, name TEXT);
CREATE TABLE trn_evaluation (pk_trn_evaluation INTEGER, type INTEGER, status INTEGER, evaluation INTEGER);
CREATE TABLE trn_personal_schedule (
  pk_trn_personal_schedule INTEGER PRIMARY KEY AUTOINCREMENT,
  fk_trn_exhibitor INTEGER,
  event_id INTEGER,
  title TEXT,
  location TEXT,
  fk_mst_nittei INTEGER,
  schedule_start TEXT,
  schedule_end TEXT
);
CREATE TABLE trn_news_read (pk_trn_news_read INTEGER PRIMARY KEY, last_modified TEXT);
