/*
 * tagreader: the native side of com.mivivia.music.util.TagLibService.
 * Reads tags into a com.mivivia.music.util.TagInfo and writes the edited
 * basic tags back, over TagLib (libtag).
 */

#include <jni.h>

#include <taglib/fileref.h>
#include <taglib/tpropertymap.h>
#include <taglib/mpegfile.h>
#include <taglib/id3v1tag.h>
#include <taglib/id3v2tag.h>
#include <taglib/commentsframe.h>
#include <taglib/textidentificationframe.h>
#include <taglib/popularimeterframe.h>
#include <taglib/attachedpictureframe.h>
#include <taglib/apefile.h>
#include <taglib/apetag.h>
#include <taglib/flacfile.h>
#include <taglib/xiphcomment.h>
#include <taglib/mp4file.h>
#include <taglib/asffile.h>

using namespace TagLib;

namespace {

// What is read, before it goes into the TagInfo.
struct Info {
  String trackGain, albumGain, itunesNorm, itunesSmpb;
  bool hasTrackGain = false, hasAlbumGain = false;
  int rating = 0, iRating = 0, wmRating = 0;
  int popm = 0, playCount = 0;
  int startPadding = 0, endPadding = 0;
  ByteVector artwork;
};

String toString(JNIEnv *env, jstring s) {
  const jchar *c = env->GetStringChars(s, NULL);
  String r(ByteVector(reinterpret_cast<const char *>(c), env->GetStringLength(s) * 2), String::UTF16LE);
  env->ReleaseStringChars(s, c);
  return r;
}

jstring toJava(JNIEnv *env, const String &s) {
  ByteVector v = s.data(String::UTF16LE);
  return env->NewString(reinterpret_cast<const jchar *>(v.data()), v.size() / 2);
}

void setInt(JNIEnv *env, jobject ti, const char *name, int v) {
  env->SetIntField(ti, env->GetFieldID(env->GetObjectClass(ti), name, "I"), v);
}

void setString(JNIEnv *env, jobject ti, const char *name, const String &v) {
  jstring s = toJava(env, v);
  env->SetObjectField(ti, env->GetFieldID(env->GetObjectClass(ti), name, "Ljava/lang/String;"), s);
  env->DeleteLocalRef(s);
}

jstring getString(JNIEnv *env, jobject ti, const char *name) {
  return (jstring) env->GetObjectField(ti, env->GetFieldID(env->GetObjectClass(ti), name, "Ljava/lang/String;"));
}

int getInt(JNIEnv *env, jobject ti, const char *name) {
  return env->GetIntField(ti, env->GetFieldID(env->GetObjectClass(ti), name, "I"));
}

// A named text field of any tag format (TXXX, COMM description, Vorbis comment,
// APE item, MP4 freeform or ASF attribute).
void field(Info &in, const String &name, const String &value) {
  String key = name.upper();
  if (key == "REPLAYGAIN_TRACK_GAIN" || (key == "RG_RADIO" && !in.hasTrackGain)) {
    in.trackGain = value;
    in.hasTrackGain = true;
  }
  else if (key == "REPLAYGAIN_ALBUM_GAIN" || (key == "RG_AUDIOPHILE" && !in.hasAlbumGain)) {
    in.albumGain = value;
    in.hasAlbumGain = true;
  }
  else if (key == "ITUNNORM") in.itunesNorm = value;
  else if (key == "ITUNSMPB") in.itunesSmpb = value;
  else if (key == "RATING") in.rating = value.toInt();
  else if (key == "IRATING") in.iRating = value.toInt();
  else if (key == "WM/SHAREDUSERRATING") in.wmRating = value.toInt();
}

bool isItunesComment(const ID3v2::CommentsFrame *c) {
  return c->description().startsWith("iTun");
}

void readId3v2(Info &in, ID3v2::Tag *tag, String &comment) {
  const ID3v2::FrameList &frames = tag->frameList();
  for (ID3v2::FrameList::ConstIterator it = frames.begin(); it != frames.end(); ++it) {
    if (ID3v2::UserTextIdentificationFrame *t = dynamic_cast<ID3v2::UserTextIdentificationFrame *>(*it)) {
      if (t->fieldList().size() > 1) field(in, t->description(), t->fieldList()[1]);
    }
    else if (ID3v2::CommentsFrame *c = dynamic_cast<ID3v2::CommentsFrame *>(*it)) {
      if (isItunesComment(c)) {
        field(in, c->description(), c->text());
        // TagLib falls back to the first comment frame, which may be iTunes data
        if (comment == c->text()) comment = String();
      }
    }
    else if (ID3v2::PopularimeterFrame *p = dynamic_cast<ID3v2::PopularimeterFrame *>(*it)) {
      if (in.popm == 0) {
        in.popm = p->rating();
        in.playCount = p->counter();
      }
    }
    else if (ID3v2::AttachedPictureFrame *a = dynamic_cast<ID3v2::AttachedPictureFrame *>(*it)) {
      if (in.artwork.isEmpty() || a->type() == ID3v2::AttachedPictureFrame::FrontCover) in.artwork = a->picture();
    }
  }
}

void readXiph(Info &in, Ogg::XiphComment *x) {
  const Ogg::FieldListMap &m = x->fieldListMap();
  for (Ogg::FieldListMap::ConstIterator it = m.begin(); it != m.end(); ++it) {
    if (!it->second.isEmpty()) field(in, it->first, it->second.front());
  }
  List<FLAC::Picture *> pics = x->pictureList();
  for (List<FLAC::Picture *>::ConstIterator it = pics.begin(); it != pics.end(); ++it) {
    if (in.artwork.isEmpty() || (*it)->type() == FLAC::Picture::FrontCover) in.artwork = (*it)->data();
  }
}

void readApe(Info &in, APE::Tag *tag) {
  const APE::ItemListMap &m = tag->itemListMap();
  for (APE::ItemListMap::ConstIterator it = m.begin(); it != m.end(); ++it) {
    if (it->second.type() == APE::Item::Text) field(in, it->first, it->second.toString());
  }
}

// Encoder delay and padding from the LAME header in the first frame's Xing/Info header.
void readLame(Info &in, MPEG::File *f) {
  long offset = f->firstFrameOffset();
  if (offset < 0) return;
  f->seek(offset);
  ByteVector b = f->readBlock(256);
  if (b.size() < 4) return;
  bool mpeg1 = ((b[1] >> 3) & 3) == 3;
  bool mono = ((b[3] >> 6) & 3) == 3;
  unsigned int x = 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
  if (x + 8 > b.size() || (b.mid(x, 4) != "Xing" && b.mid(x, 4) != "Info")) return;
  unsigned int flags = b.toUInt(x + 4, true);
  unsigned int p = x + 8 + ((flags & 1) ? 4 : 0) + ((flags & 2) ? 4 : 0) + ((flags & 4) ? 100 : 0) + ((flags & 8) ? 4 : 0);
  if (p + 24 > b.size() || b.mid(p, 4) != "LAME") return;
  unsigned char d0 = b[p + 21], d1 = b[p + 22], d2 = b[p + 23];
  in.startPadding = (d0 << 4) | (d1 >> 4);
  in.endPadding = ((d1 & 0x0f) << 8) | d2;
}

void readExtras(Info &in, File *file, String &comment) {
  if (MPEG::File *f = dynamic_cast<MPEG::File *>(file)) {
    if (f->APETag()) readApe(in, f->APETag());
    if (f->ID3v2Tag()) readId3v2(in, f->ID3v2Tag(), comment);
    readLame(in, f);
  }
  else if (FLAC::File *f = dynamic_cast<FLAC::File *>(file)) {
    if (f->xiphComment()) readXiph(in, f->xiphComment());
    List<FLAC::Picture *> pics = f->pictureList();
    for (List<FLAC::Picture *>::ConstIterator it = pics.begin(); it != pics.end(); ++it) {
      if (in.artwork.isEmpty() || (*it)->type() == FLAC::Picture::FrontCover) in.artwork = (*it)->data();
    }
  }
  else if (Ogg::XiphComment *x = dynamic_cast<Ogg::XiphComment *>(file->tag())) {
    readXiph(in, x);
  }
  else if (MP4::File *f = dynamic_cast<MP4::File *>(file)) {
    const MP4::ItemMap &m = f->tag()->itemMap();
    for (MP4::ItemMap::ConstIterator it = m.begin(); it != m.end(); ++it) {
      if (it->first.startsWith("----:com.apple.iTunes:") && !it->second.toStringList().isEmpty()) {
        field(in, it->first.substr(22), it->second.toStringList().front());
      }
      else if (it->first == "covr" && !it->second.toCoverArtList().isEmpty()) {
        in.artwork = it->second.toCoverArtList().front().data();
      }
    }
  }
  else if (ASF::File *f = dynamic_cast<ASF::File *>(file)) {
    const ASF::AttributeListMap &m = f->tag()->attributeListMap();
    for (ASF::AttributeListMap::ConstIterator it = m.begin(); it != m.end(); ++it) {
      if (it->second.isEmpty()) continue;
      const ASF::Attribute &a = it->second.front();
      if (a.type() == ASF::Attribute::UnicodeType) field(in, it->first, a.toString());
      else if (a.type() == ASF::Attribute::DWordType) field(in, it->first, String::number(a.toUInt()));
      else if (it->first == "WM/Picture" && in.artwork.isEmpty()) in.artwork = a.toPicture().picture();
    }
  }
  else if (APE::File *f = dynamic_cast<APE::File *>(file)) {
    if (f->APETag()) readApe(in, f->APETag());
  }
}

// The comment frame the editor writes: one without a description, leaving the iTunes frames.
void setId3v2Comment(ID3v2::Tag *tag, const String &s) {
  ID3v2::FrameList frames = tag->frameList("COMM");
  for (ID3v2::FrameList::ConstIterator it = frames.begin(); it != frames.end(); ++it) {
    ID3v2::CommentsFrame *c = dynamic_cast<ID3v2::CommentsFrame *>(*it);
    if (c && !isItunesComment(c)) tag->removeFrame(c);
  }
  if (!s.isEmpty()) {
    ID3v2::CommentsFrame *c = new ID3v2::CommentsFrame(String::UTF8);
    c->setLanguage("eng");
    c->setText(s);
    tag->addFrame(c);
  }
}

}  // namespace

extern "C" {

/*
 * Fills the TagInfo from the file; returns 1, or 0 when TagLib can't read the file.
 */
JNIEXPORT jint JNICALL Java_com_mivivia_music_util_TagLibService_tlReadTagInfo(JNIEnv *env, jclass, jstring fn, jobject ti) {
  try {
    FileRef ref(toString(env, fn).toCString(true));
    if (ref.isNull() || !ref.tag()) return 0;

    Tag *tag = ref.tag();
    String comment = tag->comment();
    Info in;
    readExtras(in, ref.file(), comment);

    setString(env, ti, "title", tag->title());
    setString(env, ti, "album", tag->album());
    setString(env, ti, "artist", tag->artist());
    setString(env, ti, "comment", comment);
    setString(env, ti, "genre", tag->genre());
    setInt(env, ti, "year", tag->year());
    setInt(env, ti, "track", tag->track());

    PropertyMap props = ref.file()->properties();
    int total = 0;
    String number = props["TRACKNUMBER"].toString();
    int slash = number.find("/");
    if (slash >= 0) total = number.substr(slash + 1).toInt();
    if (total == 0) total = props["TRACKTOTAL"].toString().toInt();
    if (total == 0) total = props["TOTALTRACKS"].toString().toInt();
    setInt(env, ti, "totalTracks", total);

    if (AudioProperties *ap = ref.audioProperties()) {
      setInt(env, ti, "bitrate", ap->bitrate());
      setInt(env, ti, "samplerate", ap->sampleRate());
      setInt(env, ti, "channels", ap->channels());
      setInt(env, ti, "duration", ap->lengthInSeconds());
    }

    setInt(env, ti, "popmRating", in.popm);
    setInt(env, ti, "commentRating", in.wmRating);
    setInt(env, ti, "starRating", in.rating > 0 ? in.rating : in.iRating / 20);
    setInt(env, ti, "playCount", in.playCount);
    if (in.hasTrackGain) setString(env, ti, "trackGain", in.trackGain);
    if (in.hasAlbumGain) setString(env, ti, "albumGain", in.albumGain);
    if (!in.itunesNorm.isEmpty()) setString(env, ti, "itunesNorm", in.itunesNorm);
    if (!in.itunesSmpb.isEmpty()) setString(env, ti, "itunesSmpb", in.itunesSmpb);
    setInt(env, ti, "startPadding", in.startPadding);
    setInt(env, ti, "endPadding", in.endPadding);

    if (!in.artwork.isEmpty()) {
      jbyteArray art = env->NewByteArray(in.artwork.size());
      env->SetByteArrayRegion(art, 0, in.artwork.size(), reinterpret_cast<const jbyte *>(in.artwork.data()));
      env->SetObjectField(ti, env->GetFieldID(env->GetObjectClass(ti), "artwork", "[B"), art);
      env->DeleteLocalRef(art);
    }
    return 1;
  }
  catch (...) {
    return -1;
  }
}

/*
 * Writes the non-null strings and the non-zero year and track of the TagInfo;
 * returns 1 when saved, -1 when the file can't be opened, -2 when saving fails.
 */
JNIEXPORT jint JNICALL Java_com_mivivia_music_util_TagLibService_tlUpdateTag(JNIEnv *env, jclass, jstring fn, jobject ti) {
  try {
    FileRef ref(toString(env, fn).toCString(true), false);
    if (ref.isNull() || !ref.tag()) return -1;

    Tag *tag = ref.tag();
    jstring s;
    if ((s = getString(env, ti, "title")) != NULL) tag->setTitle(toString(env, s));
    if ((s = getString(env, ti, "album")) != NULL) tag->setAlbum(toString(env, s));
    if ((s = getString(env, ti, "artist")) != NULL) tag->setArtist(toString(env, s));
    if ((s = getString(env, ti, "genre")) != NULL) tag->setGenre(toString(env, s));
    if ((s = getString(env, ti, "comment")) != NULL) {
      String comment = toString(env, s);
      MPEG::File *mpeg = dynamic_cast<MPEG::File *>(ref.file());
      if (mpeg && mpeg->ID3v2Tag()) {
        setId3v2Comment(mpeg->ID3v2Tag(), comment);
        if (mpeg->ID3v1Tag()) mpeg->ID3v1Tag()->setComment(comment);
        if (mpeg->APETag()) mpeg->APETag()->setComment(comment);
      }
      else {
        tag->setComment(comment);
      }
    }
    int year = getInt(env, ti, "year");
    if (year > 0) tag->setYear(year);
    int track = getInt(env, ti, "track");
    if (track > 0) tag->setTrack(track);

    return ref.save() ? 1 : -2;
  }
  catch (...) {
    return -3;
  }
}

}  // extern "C"
