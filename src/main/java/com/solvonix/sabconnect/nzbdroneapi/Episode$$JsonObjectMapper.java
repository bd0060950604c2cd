package com.solvonix.sabconnect.nzbdroneapi;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * DO NOT EDIT. This file is auto-generated.
 */
public final class Episode$$JsonObjectMapper extends JsonMapper<Episode> {

  private static final JsonMapper<com.solvonix.sabconnect.nzbdroneapi.Series> COM_SOLVONIX_SABCONNECT_NZBDRONEAPI_SERIES__MAPPER = LoganSquare.mapperFor(com.solvonix.sabconnect.nzbdroneapi.Series.class);

  public Episode parse(JsonParser jsonParser) throws IOException {
    Episode instance = new Episode();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(Episode instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("airDate".equals(fieldName)) {
      instance.setAirDate(jsonParser.getValueAsString(null));
    } else if ("airDateUtc".equals(fieldName)) {
      instance.setAirDateUtc(jsonParser.getValueAsString(null));
    } else if ("downloading".equals(fieldName)) {
      instance.setDownloading(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsBoolean() : null);
    } else if ("episodeFileId".equals(fieldName)) {
      instance.setEpisodeFileId(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsInt() : null);
    } else if ("episodeNumber".equals(fieldName)) {
      instance.setEpisodeNumber(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsInt() : null);
    } else if ("hasFile".equals(fieldName)) {
      instance.setHasFile(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsBoolean() : null);
    } else if ("id".equals(fieldName)) {
      instance.setId(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsInt() : null);
    } else if ("monitored".equals(fieldName)) {
      instance.setMonitored(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsBoolean() : null);
    } else if ("overview".equals(fieldName)) {
      instance.setOverview(jsonParser.getValueAsString(null));
    } else if ("sceneEpisodeNumber".equals(fieldName)) {
      instance.setSceneEpisodeNumber(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsInt() : null);
    } else if ("sceneSeasonNumber".equals(fieldName)) {
      instance.setSceneSeasonNumber(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsInt() : null);
    } else if ("seasonNumber".equals(fieldName)) {
      instance.setSeasonNumber(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsInt() : null);
    } else if ("series".equals(fieldName)) {
      instance.setSeries(COM_SOLVONIX_SABCONNECT_NZBDRONEAPI_SERIES__MAPPER.parse(jsonParser));
    } else if ("seriesId".equals(fieldName)) {
      instance.setSeriesId(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsInt() : null);
    } else if ("status".equals(fieldName)) {
      instance.setStatus(jsonParser.getValueAsString(null));
    } else if ("title".equals(fieldName)) {
      instance.setTitle(jsonParser.getValueAsString(null));
    } else if ("tvDbEpisodeId".equals(fieldName)) {
      instance.setTvDbEpisodeId(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsInt() : null);
    }
  }

  public void serialize(Episode object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getAirDate() != null) {
      jsonGenerator.writeStringField("airDate", object.getAirDate());
    }
    if (object.getAirDateUtc() != null) {
      jsonGenerator.writeStringField("airDateUtc", object.getAirDateUtc());
    }
    if (object.getDownloading() != null) {
      jsonGenerator.writeBooleanField("downloading", object.getDownloading());
    }
    if (object.getEpisodeFileId() != null) {
      jsonGenerator.writeNumberField("episodeFileId", object.getEpisodeFileId());
    }
    if (object.getEpisodeNumber() != null) {
      jsonGenerator.writeNumberField("episodeNumber", object.getEpisodeNumber());
    }
    if (object.getHasFile() != null) {
      jsonGenerator.writeBooleanField("hasFile", object.getHasFile());
    }
    if (object.getId() != null) {
      jsonGenerator.writeNumberField("id", object.getId());
    }
    if (object.getMonitored() != null) {
      jsonGenerator.writeBooleanField("monitored", object.getMonitored());
    }
    if (object.getOverview() != null) {
      jsonGenerator.writeStringField("overview", object.getOverview());
    }
    if (object.getSceneEpisodeNumber() != null) {
      jsonGenerator.writeNumberField("sceneEpisodeNumber", object.getSceneEpisodeNumber());
    }
    if (object.getSceneSeasonNumber() != null) {
      jsonGenerator.writeNumberField("sceneSeasonNumber", object.getSceneSeasonNumber());
    }
    if (object.getSeasonNumber() != null) {
      jsonGenerator.writeNumberField("seasonNumber", object.getSeasonNumber());
    }
    if (object.getSeries() != null) {
      jsonGenerator.writeFieldName("series");
      COM_SOLVONIX_SABCONNECT_NZBDRONEAPI_SERIES__MAPPER.serialize(object.getSeries(), jsonGenerator, true);
    }
    if (object.getSeriesId() != null) {
      jsonGenerator.writeNumberField("seriesId", object.getSeriesId());
    }
    if (object.getStatus() != null) {
      jsonGenerator.writeStringField("status", object.getStatus());
    }
    if (object.getTitle() != null) {
      jsonGenerator.writeStringField("title", object.getTitle());
    }
    if (object.getTvDbEpisodeId() != null) {
      jsonGenerator.writeNumberField("tvDbEpisodeId", object.getTvDbEpisodeId());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
