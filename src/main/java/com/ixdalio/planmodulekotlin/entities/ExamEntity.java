package com.ixdalio.planmodulekotlin.entities;

/**
 * An exam of a plan. status: 0 or 1 may be taken, 2 may not; pass_status 1 when passed;
 * retest_remains -1 means no limit; duration in minutes.
 */
public class ExamEntity {

    private String id;
    private String name;
    private String reason;
    private Integer score;
    private Integer pass_status;
    private Integer status;
    private String open_till;
    private int duration;
    private Integer pass_scores;
    private int retest_remains;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }

    public Integer getScore() {
        return score;
    }

    public Integer getPass_status() {
        return pass_status;
    }

    public Integer getStatus() {
        return status;
    }

    public String getOpen_till() {
        return open_till;
    }

    public int getDuration() {
        return duration;
    }

    public Integer getPass_scores() {
        return pass_scores;
    }

    public int getRetest_remains() {
        return retest_remains;
    }
}
