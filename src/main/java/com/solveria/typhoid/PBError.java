/*
 * Defines the ErrorCode enum together with the protobuf runtime hooks it needs, and builds its
 * file descriptor when the class loads. Each constant carries two numbers: index, its position in
 * declaration and descriptor order, and value, the number used on the wire. The two differ for
 * three constants. valueOf(int) and the internal value map turn wire numbers into constants, while
 * getValueDescriptor and valueOf(EnumValueDescriptor) go through index and the descriptor. The
 * static block parses the serialized descriptor against the Objective-C descriptor file and stores
 * the result in descriptor, which getDescriptor reads.
 */
package com.solveria.typhoid;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

import google.protobuf.ObjectivecDescriptor;

public final class PBError {
  private PBError() {}
  /**
   * The body is empty, so calling it leaves the registry unchanged.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * <code>enum ErrorCode</code>
   */
  public enum ErrorCode
      implements ProtocolMessageEnum {
    /**
     * <code>OK = 0;</code>
     */
    OK(0, 0),
    /**
     * <code>UNKNOWN = 1;</code>
     */
    UNKNOWN(1, 1),
    /**
     * <code>BAD_REQUEST = 2;</code>
     */
    BAD_REQUEST(2, 2),
    /**
     * <code>NOT_FOUND = 3;</code>
     */
    NOT_FOUND(3, 3),
    /**
     * <code>BLOCKED = 4;</code>
     */
    BLOCKED(4, 4),
    /**
     * <code>NOT_MEMBER_OF_ROOM = 5;</code>
     */
    NOT_MEMBER_OF_ROOM(5, 5),
    /**
     * <code>NETWORK_ERROR = 6;</code>
     */
    NETWORK_ERROR(6, 6),
    /**
     * <code>PERMISSION_DENIED = 9;</code>
     */
    PERMISSION_DENIED(7, 9),
    /**
     * <code>NOT_ALLOWED = 7;</code>
     */
    NOT_ALLOWED(8, 7),
    /**
     * <code>BAD_RESPONSE = 8;</code>
     */
    BAD_RESPONSE(9, 8),
    /**
     * <code>INTERNAL_ERROR = 10;</code>
     */
    INTERNAL_ERROR(10, 10),
    /**
     * <code>JSON_ERROR = 11;</code>
     */
    JSON_ERROR(11, 11),
    /**
     * <code>ROOM_TOO_SMALL_FOR_CELEB = 12;</code>
     */
    ROOM_TOO_SMALL_FOR_CELEB(12, 12),
    /**
     * <code>CANCELLED = 13;</code>
     */
    CANCELLED(13, 13),
    /**
     * <code>TOO_MANY_PUBLISHERS = 14;</code>
     */
    TOO_MANY_PUBLISHERS(14, 14),
    /**
     * <code>TRY_AGAIN = 15;</code>
     */
    TRY_AGAIN(15, 15),
    /**
     * <code>ALREADY_EXISTS = 16;</code>
     */
    ALREADY_EXISTS(16, 16),
    /**
     * <code>USER_MESSAGE = 17;</code>
     */
    USER_MESSAGE(17, 17),
    /**
     * <code>TIMED_OUT = 18;</code>
     */
    TIMED_OUT(18, 18),
    /**
     * <code>DB_ERROR = 19;</code>
     */
    DB_ERROR(19, 19),
    /**
     * <code>SSL_ERROR = 20;</code>
     */
    SSL_ERROR(20, 20),
    /**
     * <code>NOT_IMPLEMENTED = 21;</code>
     */
    NOT_IMPLEMENTED(21, 21),
    /**
     * <code>NOT_IN_PUBLISHER_LIST = 22;</code>
     */
    NOT_IN_PUBLISHER_LIST(22, 22),
    /**
     * <code>TOO_MANY_MEDIA_TILES = 23;</code>
     */
    TOO_MANY_MEDIA_TILES(23, 23),
    /**
     * <code>STAGE_TOO_BUSY = 24;</code>
     */
    STAGE_TOO_BUSY(24, 24),
    /**
     * Declaration order fixes each ordinal, and it must match the first constructor argument so
     * that VALUES[i] has index i. PERMISSION_DENIED sits at index 7 with value 9, ahead of
     * NOT_ALLOWED (8, 7) and BAD_RESPONSE (9, 8).
     */
    ;

    /**
     * <code>OK = 0;</code>
     */
    public static final int OK_VALUE = 0;
    /**
     * <code>UNKNOWN = 1;</code>
     */
    public static final int UNKNOWN_VALUE = 1;
    /**
     * <code>BAD_REQUEST = 2;</code>
     */
    public static final int BAD_REQUEST_VALUE = 2;
    /**
     * <code>NOT_FOUND = 3;</code>
     */
    public static final int NOT_FOUND_VALUE = 3;
    /**
     * <code>BLOCKED = 4;</code>
     */
    public static final int BLOCKED_VALUE = 4;
    /**
     * <code>NOT_MEMBER_OF_ROOM = 5;</code>
     */
    public static final int NOT_MEMBER_OF_ROOM_VALUE = 5;
    /**
     * <code>NETWORK_ERROR = 6;</code>
     */
    public static final int NETWORK_ERROR_VALUE = 6;
    /**
     * <code>PERMISSION_DENIED = 9;</code>
     */
    public static final int PERMISSION_DENIED_VALUE = 9;
    /**
     * <code>NOT_ALLOWED = 7;</code>
     */
    public static final int NOT_ALLOWED_VALUE = 7;
    /**
     * <code>BAD_RESPONSE = 8;</code>
     */
    public static final int BAD_RESPONSE_VALUE = 8;
    /**
     * <code>INTERNAL_ERROR = 10;</code>
     */
    public static final int INTERNAL_ERROR_VALUE = 10;
    /**
     * <code>JSON_ERROR = 11;</code>
     */
    public static final int JSON_ERROR_VALUE = 11;
    /**
     * <code>ROOM_TOO_SMALL_FOR_CELEB = 12;</code>
     */
    public static final int ROOM_TOO_SMALL_FOR_CELEB_VALUE = 12;
    /**
     * <code>CANCELLED = 13;</code>
     */
    public static final int CANCELLED_VALUE = 13;
    /**
     * <code>TOO_MANY_PUBLISHERS = 14;</code>
     */
    public static final int TOO_MANY_PUBLISHERS_VALUE = 14;
    /**
     * <code>TRY_AGAIN = 15;</code>
     */
    public static final int TRY_AGAIN_VALUE = 15;
    /**
     * <code>ALREADY_EXISTS = 16;</code>
     */
    public static final int ALREADY_EXISTS_VALUE = 16;
    /**
     * <code>USER_MESSAGE = 17;</code>
     */
    public static final int USER_MESSAGE_VALUE = 17;
    /**
     * <code>TIMED_OUT = 18;</code>
     */
    public static final int TIMED_OUT_VALUE = 18;
    /**
     * <code>DB_ERROR = 19;</code>
     */
    public static final int DB_ERROR_VALUE = 19;
    /**
     * <code>SSL_ERROR = 20;</code>
     */
    public static final int SSL_ERROR_VALUE = 20;
    /**
     * <code>NOT_IMPLEMENTED = 21;</code>
     */
    public static final int NOT_IMPLEMENTED_VALUE = 21;
    /**
     * <code>NOT_IN_PUBLISHER_LIST = 22;</code>
     */
    public static final int NOT_IN_PUBLISHER_LIST_VALUE = 22;
    /**
     * <code>TOO_MANY_MEDIA_TILES = 23;</code>
     */
    public static final int TOO_MANY_MEDIA_TILES_VALUE = 23;
    /**
     * <code>STAGE_TOO_BUSY = 24;</code>
     */
    public static final int STAGE_TOO_BUSY_VALUE = 24;


    /**
     * Returns the wire number, not the index: PERMISSION_DENIED gives 9 although it sits at index
     * 7.
     */
    public final int getNumber() { return value; }

    /**
     * Maps a wire number to its constant. Numbers outside 0 to 24, such as 25 or -1, give null, so
     * callers must check. The cases for 7, 8 and 9 are listed in declaration order, which does not
     * change the result.
     */
    public static ErrorCode valueOf(int value) {
      switch (value) {
        case 0: return OK;
        case 1: return UNKNOWN;
        case 2: return BAD_REQUEST;
        case 3: return NOT_FOUND;
        case 4: return BLOCKED;
        case 5: return NOT_MEMBER_OF_ROOM;
        case 6: return NETWORK_ERROR;
        case 9: return PERMISSION_DENIED;
        case 7: return NOT_ALLOWED;
        case 8: return BAD_RESPONSE;
        case 10: return INTERNAL_ERROR;
        case 11: return JSON_ERROR;
        case 12: return ROOM_TOO_SMALL_FOR_CELEB;
        case 13: return CANCELLED;
        case 14: return TOO_MANY_PUBLISHERS;
        case 15: return TRY_AGAIN;
        case 16: return ALREADY_EXISTS;
        case 17: return USER_MESSAGE;
        case 18: return TIMED_OUT;
        case 19: return DB_ERROR;
        case 20: return SSL_ERROR;
        case 21: return NOT_IMPLEMENTED;
        case 22: return NOT_IN_PUBLISHER_LIST;
        case 23: return TOO_MANY_MEDIA_TILES;
        case 24: return STAGE_TOO_BUSY;
        default: return null;
      }
    }

    /**
     * Hands the protobuf runtime a lookup from number to constant; it only delegates to
     * valueOf(int), so unknown numbers give null here too.
     */
    public static Internal.EnumLiteMap<ErrorCode>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static Internal.EnumLiteMap<ErrorCode>
        internalValueMap =
          new Internal.EnumLiteMap<ErrorCode>() {
            public ErrorCode findValueByNumber(int number) {
              return ErrorCode.valueOf(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Looks up by index, not by value, because the descriptor lists values in declaration order;
      // for PERMISSION_DENIED this reads entry 7, whose number is 9.
      return getDescriptor().getValues().get(index);
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // get(0) assumes ErrorCode is the first enum type in that descriptor. Reading
      // PBError.descriptor triggers PBError's class initialization, so the static block has
      // assigned it first.
      return com.solveria.typhoid.PBError.descriptor.getEnumTypes().get(0);
    }

    /**
     * Caches values() once, since every values() call returns a fresh array;
     * valueOf(EnumValueDescriptor) indexes it by descriptor index.
     */
    private static final ErrorCode[] VALUES = values();

    public static ErrorCode valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Rejects descriptors of other enum types before indexing, since their index would pick an
      // unrelated constant.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // Works because VALUES[i] has index i for every constant; a descriptor at index 8, for
      // example, returns NOT_ALLOWED.
      return VALUES[desc.getIndex()];
    }

    /**
     * Position in declaration and descriptor order, 0 to 24 with no gaps.
     */
    private final int index;
    /**
     * Wire number returned by getNumber; it equals index except for the constants at indices 7 to
     * 9.
     */
    private final int value;

    private ErrorCode(int index, int value) {
      this.index = index;
      this.value = value;
    }
  }

  /**
   * Set once by the assigner callback in the static block and null before that runs.
   */
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor, split into string pieces that the protobuf runtime joins and parses.
    // The enum order and numbers inside it must match the constants above, because the index-based
    // lookups depend on that correspondence.
    java.lang.String[] descriptorData = {
      "\n\013error.proto\032+google/protobuf/objective" +
      "c-descriptor.proto*\333\003\n\tErrorCode\022\006\n\002OK\020" +
      "\000\022\013\n\007UNKNOWN\020\001\022\017\n\013BAD_REQUEST\020\002\022\r\n\tNOT" +
      "_FOUND\020\003\022\013\n\007BLOCKED\020\004\022\026\n\022NOT_MEMBER_OF" +
      "_ROOM\020\005\022\021\n\rNETWORK_ERROR\020\006\022\025\n\021PERMISSIO" +
      "N_DENIED\020\t\022\017\n\013NOT_ALLOWED\020\007\022\020\n\014BAD_RESP" +
      "ONSE\020\010\022\022\n\016INTERNAL_ERROR\020\n\022\016\n\nJSON_ERROR" +
      "\020\013\022\034\n\030ROOM_TOO_SMALL_FOR_CELEB\020\014\022\r\n\tCANC" +
      "ELLED\020\r\022\027\n\023TOO_MANY_PUBLISHERS\020\016\022\r\n\tTRY_" +
      "AGAIN\020\017\022\022\n\016ALREADY_EXISTS\020\020\022\020\n\014USER_MESS" +
      "AGE\020\021\022\r\n\tTIMED_OUT\020\022\022\014\n\010DB_ERROR\020\023\022\r\n\tSS" +
      "L_ERROR\020\024\022\023\n\017NOT_IMPLEMENTED\020\025\022\031\n\025NOT_I" +
      "N_PUBLISHER_LIST\020\026\022\030\n\024TOO_MANY_MEDIA_TIL" +
      "ES\020\027\022\022\n\016STAGE_TOO_BUSY\020\030B\047\n\024com.solveria" +
      ".typhoidB\007PBError\322>\005\022\003BBC",
    };
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          // Called by the runtime with the built descriptor. It stores the root before anything
          // reads it, then returns a registry with the Objective-C file-options extension, so that
          // extension is recognized when the descriptor's options are parsed again.
          public ExtensionRegistry assignDescriptors(
              Descriptors.FileDescriptor root) {
            descriptor = root;
            ExtensionRegistry registry = ExtensionRegistry.newInstance();
            registry.add(ObjectivecDescriptor.objectivecFileOptions);
            return registry;
          }
        };
    // Builds the descriptor with ObjectivecDescriptor's file as its only dependency, which must
    // load first; the assigner fills descriptor during this call.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          ObjectivecDescriptor.getDescriptor(),
        }, assigner);
  }
}
