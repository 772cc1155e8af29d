DELETE FROM mst_nittei;
DELETE FROM mst_kaijo;
DELETE FROM mst_kaijo_zahyo;
DELETE FROM mst_area_zahyo;
DELETE FROM mst_pin_zahyo;
DELETE FROM mst_keisiki;
DELETE FROM mst_gakkai;
DELETE FROM mst_bunya;
DELETE FROM mst_session_attribute_name;
DELETE FROM mst_exhibitor_category;
DELETE FROM mst_rest_category_name;
DELETE FROM trn_session;
DELETE FROM trn_session_attribute;
DELETE FROM trn_nitteihyo_session_name;
DELETE FROM trn_sikai;
DELETE FROM trn_sikai_shozoku;
DELETE FROM trn_endai;
DELETE FROM trn_chosha;
DELETE FROM trn_chosha_shozoku;
DELETE FROM trn_exhibitor;
DELETE FROM trn_exhibitor_category;
DELETE FROM trn_sisetu;
DELETE FROM trn_rest_category;

INSERT INTO mst_nittei VALUES (1, '7/17(Thu)', '2014/7/17', '20140717'), (2, '7/18(Fri)', '2014/7/18', '20140718');
INSERT INTO mst_kaijo VALUES
  (1, '第1会場 Room A', 'Room A', 'place_all_01.png'),
  (2, '第2会場 Room B', 'Room B', 'place_all_01.png'),
  (3, 'ポスター会場 Poster Hall', 'Poster Hall', 'place_all_02.png');
INSERT INTO mst_kaijo_zahyo VALUES
  (1, 0, 20, 20, 150, 110), (2, 0, 170, 20, 300, 110), (3, 0, 20, 130, 300, 220),
  (1, 1, 20, 20, 150, 220), (2, 1, 170, 20, 300, 220), (3, 2, 20, 20, 300, 220);
INSERT INTO mst_pin_zahyo VALUES (1, 1, 85, 120), (2, 1, 235, 120), (3, 1, 160, 120);
INSERT INTO mst_area_zahyo VALUES ('A', 20, 20, 150, 220), ('B', 170, 20, 300, 220);
INSERT INTO mst_keisiki VALUES (1, 'シンポジウム Symposium', 'FFCC66'), (2, '一般演題 Oral', '99CCFF'), (3, 'ポスター Poster', 'CCFF99');
INSERT INTO mst_gakkai VALUES (1, 'CVIT'), (2, '-');
INSERT INTO mst_bunya VALUES (1, '冠動脈 Coronary'), (2, '末梢血管 Peripheral'), (3, '-');
INSERT INTO mst_session_attribute_name VALUES (1, '英語セッション English session', 1);

INSERT INTO trn_session VALUES
  (10, 'S1', 'オープニングシンポジウム Opening Symposium', 1, 1, 1, 1, '09:00', '10:30', NULL, 'PCIのこれから <b>The future of PCI</b>'),
  (11, 'O1', '冠動脈インターベンション Coronary Intervention', 2, 1, 2, 1, '10:00', '11:30', 'Alpha Medical', ''),
  (20, 'P1', 'ポスター1 Poster 1', 3, 1, 3, 1, '09:00', '10:00', NULL, ''),
  (21, 'P2', 'ポスター2 Poster 2', 3, 1, 3, 1, '09:00', '10:00', NULL, ''),
  (30, 'O2', '末梢血管インターベンション Peripheral Intervention', 2, 2, 1, 1, '09:30', '11:00', NULL, '');
INSERT INTO trn_session_attribute VALUES (11, 1);
INSERT INTO trn_nitteihyo_session_name VALUES (20, 'ポスターセッション Poster Session');
INSERT INTO trn_sikai VALUES
  (10, 1, '座長', '佐藤 花子(さとう はなこ)', 'さとう はなこ', '1'),
  (11, 1, '座長', '鈴木 一郎(すずき いちろう)', 'すずき いちろう', '1'),
  (20, 1, '座長', '佐藤 花子(さとう はなこ)', 'さとう はなこ', '1'),
  (21, 1, '座長', '田中 次郎(たなか じろう)', 'たなか じろう', ''),
  (30, 1, '座長', '鈴木 一郎(すずき いちろう)', 'すずき いちろう', '1');
INSERT INTO trn_sikai_shozoku VALUES
  (10, 1, '大阪大学病院 Osaka University Hospital'), (11, 1, '東京心臓センター Tokyo Heart Center'),
  (20, 1, '大阪大学病院 Osaka University Hospital'), (30, 1, '東京心臓センター Tokyo Heart Center');
INSERT INTO trn_endai VALUES
  (100, 10, 1, 'S-1', 'PCIの現在 PCI today', '<p>抄録 {elimgclass}Abstract of S-1.</p>', '0', '', ''),
  (101, 10, 1, 'S-2', 'PCIの未来 PCI tomorrow', '<p>Abstract of S-2.</p>', '1', '', ''),
  (110, 11, 1, 'O-1', '新しいステント A new stent', '<p>Abstract of O-1.</p>', '0', '', ''),
  (111, 11, 1, 'O-2', '画像診断 Imaging', '<p>Abstract of O-2.</p>', '0', '', ''),
  (200, 20, 1, 'P-1', 'ポスター演題1 Poster talk 1', '<p>Abstract of P-1.</p>', '0', '', ''),
  (210, 21, 2, 'P-2', 'ポスター演題2 Poster talk 2', '<p>Abstract of P-2.</p>', '0', '', ''),
  (300, 30, 2, 'O-3', '下肢の治療 Treating the legs', '<p>Abstract of O-3.</p>', '0', '', '');
INSERT INTO trn_chosha VALUES
  (100, 1, '', '山田 太郎(やまだ たろう)', 'やまだ たろう', '1'),
  (100, 2, '', '伊藤 三郎(いとう さぶろう)', 'いとう さぶろう', '2'),
  (101, 1, '', '加藤 美咲(かとう みさき)', 'かとう みさき', '1'),
  (110, 1, '', '山田 太郎(やまだ たろう)', 'やまだ たろう', '1'),
  (111, 1, '', 'John Smith(John Smith)', 'John Smith', '1'),
  (200, 1, '', '伊藤 三郎(いとう さぶろう)', 'いとう さぶろう', '1'),
  (210, 1, '', '加藤 美咲(かとう みさき)', 'かとう みさき', '1'),
  (300, 1, '', '山田 太郎(やまだ たろう)', 'やまだ たろう', '1');
INSERT INTO trn_chosha_shozoku VALUES
  (100, 1, '東京心臓センター Tokyo Heart Center'), (100, 2, '大阪大学病院 Osaka University Hospital'),
  (101, 1, '大阪大学病院 Osaka University Hospital'), (110, 1, '東京心臓センター Tokyo Heart Center'),
  (111, 1, 'Boston Vascular Institute'), (200, 1, '大阪大学病院 Osaka University Hospital'),
  (210, 1, '大阪大学病院 Osaka University Hospital'), (300, 1, '東京心臓センター Tokyo Heart Center');

INSERT INTO mst_exhibitor_category VALUES (1, '医療機器 Devices', 1), (2, '医薬品 Pharmaceuticals', 2);
INSERT INTO trn_exhibitor VALUES
  (1, 'Alpha Medical', 'ALPHA MEDICAL', 'logo/alpha.png', 'http://localhost:8790/alpha.html', '12', 'A', 'ステントとカテーテル Stents and catheters',
   '東京都千代田区1-1 Tokyo', '03-1111-2222', '03-1111-2223', 'Ms. Abe', 'info@alpha.example', 'O1'),
  (2, 'ベータ製薬 Beta Pharma', 'ベータセイヤク', 'logo/beta.png', '', '5', 'B', '抗血小板薬 Antiplatelet drugs',
   '大阪府大阪市2-2 Osaka', '06-3333-4444', '', 'Mr. Ono', '', ''),
  (3, 'Gamma Devices', 'GAMMA DEVICES', '', '', '3', 'A', 'イメージング Imaging', '', '', '', '', '', 'S1,P1');
INSERT INTO trn_exhibitor_category VALUES (1, 1, 1), (2, 2, 1), (3, 1, 1);

INSERT INTO mst_rest_category_name VALUES (1, '和食 Japanese', 1), (2, '寿司 Sushi', 2);
INSERT INTO trn_sisetu VALUES
  (1, '国際会議場 Conference Center', 0, 35.6812, 139.7671, 0, '東京都千代田区丸の内1-1', '03-1234-5678(代表)', '', 'http://localhost:8790/center.html'),
  (2, 'ホテルワン Hotel One', 1, 35.6830, 139.7660, 0, '東京都千代田区丸の内2-2', '03-2222-3333', 'http://localhost:8790/sisetu/hotel.png', ''),
  (3, 'そば処 Soba House', 3, 35.6800, 139.7690, 0, '東京都千代田区丸の内3-3', '03-4444-5555(予約)', '', ''),
  (4, 'すし善 Sushi Zen', 3, 35.6790, 139.7650, 0, '東京都中央区八重洲1-1', '', '', ''),
  (5, '東京駅 Tokyo Station', 2, 35.6813, 139.7660, 0, '東京都千代田区丸の内1-9', '', '', '');
INSERT INTO trn_rest_category VALUES (3, 1), (4, 2);
