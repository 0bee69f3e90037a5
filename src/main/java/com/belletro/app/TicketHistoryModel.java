/*
 * Holds one ticket-history row as six strings fixed at construction. Its fields are private and it
 * has no setters, so a row cannot change after it is built.
 */
package com.belletro.app;

public class TicketHistoryModel {
    private String serid;
    private String issue;
    private String remark;
    private String solution;
    private String date;
    private String status;

    /**
     * The parameters are taken by position and stored unchanged; the fields may be null if a
     * caller passes null.
     */
    public TicketHistoryModel(String serid, String issue, String remark, String solution, String date, String status) {
        this.serid = serid;
        this.issue = issue;
        this.remark = remark;
        this.solution = solution;
        this.date = date;
        this.status = status;
    }

    public String getSerid() { return serid; }
    public String getIssue() { return issue; }
    public String getRemark() { return remark; }
    public String getSolution() { return solution; }
    public String getDate() { return date; }
    public String getStatus() { return status; }
}
