/*
 * Tracks a row's new, modified and deleted flags in an EnumSet and converts them to and from a
 * one-character code. get accepts either the code or the constant name and returns null for null
 * or unknown input. getStatus encodes only the new and modified flags.
 */
package cy.com.methodosit.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * Defines the status of a row: modified, new, deleted.
 * <p/>
 */

public class RowStatus implements Serializable {

  private static final String NOTMODIFIED = "0";

  private static final String MODIFIED = "1";

  private static final String NEW = "2";

  private static final String NEWMODIFIED = "3";

  private EnumSet<Status> status;

  public static enum Status {
    NEW, MODIFIED, DELETED, NOT_SET
  }

  /**
   * A null varargs array gives an empty set.
   */
  public RowStatus(Status... statuses) {
    status = EnumSet.noneOf(Status.class);
    if (statuses != null) {
      status.addAll(Arrays.asList(statuses));
    }
  }

  public static RowStatus get(String status) {
    if (status == null) {
      return null;
    }

    // NOTMODIFIED yields an empty set, which differs from not set: isNotSet is true only for a set
    // holding exactly NOT_SET.
    if ((NOTMODIFIED.equals(status)) || ("NOTMODIFIED".equals(status))) {
      return new RowStatus();
    } else if ((MODIFIED.equals(status)) || "MODIFIED".equals(status)) {
      return new RowStatus(Status.MODIFIED);
    } else if ((NEW.equals(status)) || ("NEW".equals(status))) {
      return new RowStatus(Status.NEW);
    } else if ((NEWMODIFIED.equals(status)) || ("NEWMODIFIED".equals(status))) {
      return new RowStatus(Status.NEW, Status.MODIFIED);
    }

    return null;
  }

  public void setModified(boolean modified) {
    // Each setter clears NOT_SET, so any explicit change leaves the not-set state.
    status.remove(Status.NOT_SET);

    if (modified) {
      status.add(Status.MODIFIED);
    } else {
      status.remove(Status.MODIFIED);
    }
  }

  public void setNew(boolean isNew) {
    status.remove(Status.NOT_SET);

    if (isNew) {
      status.add(Status.NEW);
    } else {
      status.remove(Status.NEW);
    }
  }

  public void setDeleted(boolean isDeleted) {
    status.remove(Status.NOT_SET);

    if (isDeleted) {
      status.add(Status.DELETED);
    } else {
      status.remove(Status.DELETED);
    }
  }

  public boolean isDeleted() {
    return status.contains(Status.DELETED);
  }

  public boolean isNew() {
    return status.contains(Status.NEW);
  }

  public boolean isModified() {
    return status.contains(Status.MODIFIED);
  }

  private static final EnumSet<Status> statusNotSet = EnumSet.of(Status.NOT_SET);

  public boolean isNotSet() {
    return status.equals(statusNotSet);
  }

  public String getStatus() {
    // DELETED is not encoded. For example, a row flagged NEW, MODIFIED and DELETED returns the
    // NEWMODIFIED code, and one with only DELETED returns NOTMODIFIED.
    if (isNew() && isModified()) {
      return NEWMODIFIED;
    }

    if (isNew()) {
      return NEW;
    }

    if (isModified()) {
      return MODIFIED;
    }

    return NOTMODIFIED;
  }

  @Override
  public String toString() {
    return getStatus();
  }
}
