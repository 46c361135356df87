package com.valvoria.laguviavallenoffline;

final class Audioplayer_1606151917_d4bff1f970_ItemLoadListener16
  implements TrackInfoLoader.Listener
{
  final Audioplayer_1606151917_d4bff1f970 activity;
  final AudioItem item;
  
  Audioplayer_1606151917_d4bff1f970_ItemLoadListener16(Audioplayer_1606151917_d4bff1f970 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo data)
  {
    this.activity.onItemLoaded(this.item, data);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message on the activity; every other code is dropped without
    // effect.
    if ((code == -3) || (code == -1))
    {
      this.activity.errorMessage = message;
      return;
    }
  }
}
