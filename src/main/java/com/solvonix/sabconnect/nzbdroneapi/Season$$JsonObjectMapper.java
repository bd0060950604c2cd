package com.solvonix.sabconnect.nzbdroneapi;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * DO NOT EDIT. This file is auto-generated.
 */
public final class Season$$JsonObjectMapper extends JsonMapper<Season> {


  public Season parse(JsonParser jsonParser) throws IOException {
    Season instance = new Season();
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

  public void parseField(Season instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("monitored".equals(fieldName)) {
      instance.setMonitored(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsBoolean() : null);
    } else if ("seasonNumber".equals(fieldName)) {
      instance.setSeasonNumber(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsInt() : null);
    }
  }

  public void serialize(Season object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getMonitored() != null) {
      jsonGenerator.writeBooleanField("monitored", object.getMonitored());
    }
    if (object.getSeasonNumber() != null) {
      jsonGenerator.writeNumberField("seasonNumber", object.getSeasonNumber());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
