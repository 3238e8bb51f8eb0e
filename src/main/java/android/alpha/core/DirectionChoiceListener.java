/*
 * Handles a choice from the directions dialog for the item shown in the detail panel. Options 0
 * and 1 open Google Maps directions from the current location, option 2 starts turn-by-turn
 * navigation to the item, and option 3 shares the item.
 */
package android.alpha.core;

import alpha.core.model.Item;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

class DirectionChoiceListener
  implements DialogInterface.OnClickListener
{
  final MainActivity activity;

  DirectionChoiceListener(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // When the detail panel has no item, every choice does nothing.
    if (this.activity.detail.itemHolder.item == null)
      return;
    Item localItem = this.activity.detail.itemHolder.item;
    Location localLocation = this.activity.service.getLocation();
    switch (paramInt)
    {
    default:
      return;
    case 0:
      // Walking directions use dirflg=w. Nothing happens when there is no current location fix.
      if (localLocation != null)
        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + localLocation.getLatitude() + "," + localLocation.getLongitude() + "&daddr=" + localItem.latitude + "," + localItem.longitude + "&dirflg=w")));
      return;
    case 1:
      // Cycling directions use dirflg=b and also need a current location.
      if (localLocation != null)
        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + localLocation.getLatitude() + "," + localLocation.getLongitude() + "&daddr=" + localItem.latitude + "," + localItem.longitude + "&dirflg=b")));
      return;
    case 2:
      // Navigation needs only the destination, not the current location.
      if (localItem != null)
        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + localItem.latitude + "," + localItem.longitude)));
      return;
    // Case 3 has no body, so control leaves the switch and reaches shareItem. Any other index
    // returns through default.
    case 3:
    }
    this.activity.shareItem(localItem);
  }
}
