/*
 * A spinner that, when tapped, opens a dialog of checkboxes built from the items' ParameterName
 * values instead of a drop-down list. setItems must run before the first tap, because it fills the
 * item list and the selected array that performClick reads. Each checkbox toggle is written into
 * selected, and when the dialog is cancelled, including through its OK button, the listener
 * receives that array.
 */
package com.torvelix.BlueMobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener
{

  private List<CheckedItem> items=null;
  /**
   * Parallel to items: entry i is the checked state of item i and is also the dialog's initial
   * checkbox state.
   */
  private boolean[] selected = null;
  private String defaultText;
  private MultiSpinnerListener listener;
  public MultiSpinner(Context context)
  {
    super(context);

  }

  public MultiSpinner(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public MultiSpinner(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

  }

  @Override
  public void onClick(DialogInterface dialog, int which, boolean isChecked)
  {
    // which is the position of the toggled entry in the items list.
    if (isChecked)
    {
      selected[which] = true;
    }
    else
    {
      selected[which] = false;
    }
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    // Runs for OK, back or tapping outside alike, so the listener always gets the current
    // selections and there is no way to discard changes.
    listener.onItemsSelected(selected);
  }

  @Override
  public boolean performClick()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    CharSequence[] itemNames=new CharSequence[items.size()];
    for(int i=0;i<items.size();i++)
    {
    	itemNames[i]=items.get(i).ParameterName;
    }	
    // The same selected array supplies the initial checks and is updated in onClick.
    builder.setMultiChoiceItems(itemNames, selected, this);
    builder.setPositiveButton(android.R.string.ok,    new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Cancelling rather than dismissing routes OK through onCancel, where the result is
        // delivered.
        dialog.cancel();
      }
    });

    builder.setOnCancelListener(this);
    builder.show();
    return true;
  }

  public void setItems(List<CheckedItem> itemsList, MultiSpinnerListener listener)
  {
	this.items = itemsList;
    this.listener = listener;
    // A fresh array is built from each item's isChecked, so earlier toggles are discarded.
    selected = new boolean[itemsList.size()];
    for (int i = 0; i < selected.length; i++)
      selected[i] = itemsList.get(i).isChecked;
    
    // blank text shown on the spinner
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[] { ""});
    setAdapter(adapter);
  }

  public interface MultiSpinnerListener
  {
    public void onItemsSelected(boolean[] selected);
  }

}
