/*
 * Describes one task row that ORMLite stores and reloads, tied to a required parent project
 * through a foreign column. ORMLite reads and writes each persisted field through its getter and
 * setter, so renaming an accessor changes persistence. A task without a generated id counts as a
 * filler, and its display text falls back from name to id to a placeholder.
 */
package com.fenvirio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Task implements Serializable {

    @DatabaseField(useGetSet = true)
    private boolean billable;
    /**
     * Stays null until ORMLite assigns the generated key; isFiller and safeId both rely on that
     * null.
     */
    @DatabaseField(generatedId = true, useGetSet = true)
    private Integer id;
    @DatabaseField(useGetSet = true)
    private Integer taskId;
    @DatabaseField(useGetSet = true)
    private String name;
    /**
     * Stored as the project's foreign key in a NOT NULL column, so saving a task whose project is
     * null is rejected.
     */
    @DatabaseField(canBeNull = false, foreign = true, useGetSet = true)
    private Project project;

    @DatabaseField(useGetSet = true)
    private Integer canCreateStuff;

    public boolean isFiller() {
        return id == null;
    }

    public boolean isBillable() {

        return billable;
    }


    public boolean getBillable() {
        return billable;
    }

    public void setBillable(boolean billable) {
        this.billable = billable;
    }

    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    @Override
    public String toString() {
        // Example: name null and id 7 gives "7"; name and id both null gives "[no id]".
        return name == null ? safeId() : name;
    }

    private String safeId() {
        return id == null ? "[no id]" : id.toString();
    }


    public Integer getCanCreateStuff() {
        return canCreateStuff;
    }

    public void setCanCreateStuff(Integer canCreateStuff) {
        this.canCreateStuff = canCreateStuff;
    }

    public String debugString() {

        return "Task{" +
                "billable=" + billable +
                ", name='" + name + '\'' +
                ", id=" + id +
                ", taskId=" + taskId +
                ", project=" + project +
                '}';
    }
}
