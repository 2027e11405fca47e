package com.fenvirio.models;

/**
 * Immutable holder of four hour totals for one team member. Values are stored exactly as given,
 * with no range checks.
 */
public class TeamStatusMemberHoursSummary {
  /**
   * Total number of hours for last weeks entries.
   */
  private float lastWeek;
  /**
   * Total number of hours for this weeks entries.
   */
  private float thisWeek;
  /**
   * Total number of hours for todays entries.
   */
  private float today;
  /**
   * Total number of hours for yesterdays entries.
   */
  private float yesterday;

  /**
   * Constructor.
   *
   * @param pLastWeek
   *          - total number of hours for last weeks entries.
   * @param pThisWeek
   *          - total number of hours for this weeks entries.
   * @param pToday
   *          - total number of hours for todays entries.
   * @param pYesterday
   *          - total number of hours for yesterdays entries.
   */
  public TeamStatusMemberHoursSummary(float pLastWeek, float pThisWeek, float pToday, float pYesterday) {
    // The parameter order is lastWeek, thisWeek, today, yesterday, which is not chronological.
    // Callers passing positional floats must match it, or totals land in the wrong field.
    lastWeek = pLastWeek;
    thisWeek = pThisWeek;
    today = pToday;
    yesterday = pYesterday;
  }

  /**
   * Getter for last weeks hours.
   *
   * @return Last weeks hours.
   */
  public float getLastWeek() {
    return lastWeek;
  }

  /**
   * Getter for this weeks hours.
   *
   * @return This weeks hours.
   */
  public float getThisWeek() {
    return thisWeek;
  }

  /**
   * Getter for todays hours.
   *
   * @return Todays hours.
   */
  public float getToday() {
    return today;
  }

  /**
   * Getter for yesterdays hours.
   *
   * @return Yesterdays hours.
   */
  public float getYesterday() {
    return yesterday;
  }
}
