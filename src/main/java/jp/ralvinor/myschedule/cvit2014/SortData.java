/*
 * Holds a facility ID together with an integer distance as a plain pair.
 */
package jp.ralvinor.myschedule.cvit2014;

/** 並び替えクラス */
class SortData{
  /** 施設ID */
  int sisetuId_;

  /** 距離 */
  int distance_;

  /** コンストラクタ */
  SortData(int sisetuId, int distance) {
    sisetuId_ = sisetuId;
    distance_ = distance;
  }

}
