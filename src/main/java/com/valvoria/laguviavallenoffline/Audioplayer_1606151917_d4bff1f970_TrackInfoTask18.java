package com.valvoria.laguviavallenoffline;

final class Audioplayer_1606151917_d4bff1f970_TrackInfoTask18
  implements Runnable
{
  final Audioplayer_1606151917_d4bff1f970 activity;
  final AudioItem item;
  
  Audioplayer_1606151917_d4bff1f970_TrackInfoTask18(Audioplayer_1606151917_d4bff1f970 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same result as TrackInfoListener17 with null track info. The difference is that
    // notifyTrackChanged() runs before the info fields are filled in.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.notifyTrackChanged();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    this.activity.refreshTrackViews();
    this.activity.hasTrackInfo = true;
    this.activity.showDialog(2);
  }
}
