package com.melletra.sqdr.mgr.client;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.user.cellview.client.CellTable;

/**
 * CellTable resources that layer SQCellTable.css over the stock CellTable styles.
 */
public interface TableResources extends CellTable.Resources {

  /**
   * The styles used in this widget.
   */
  @Override
  @ClientBundle.Source({"com/google/gwt/user/cellview/client/CellTable.css", "SQCellTable.css"})
  TableStyle cellTableStyle();

  /**
   * Styles used by tables built with these resources.
   */
  interface TableStyle extends CellTable.Style{};

}
