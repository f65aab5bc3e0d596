/*
 * Protocol Buffers message classes for a tile made of layers, where each layer holds a name, a
 * version, an extent, a table of string keys, a list of Value2 entries and a list of Feature2
 * records whose tags and geometry are unsigned integer lists. The outer class's static block
 * builds the file descriptor once and derives from it the per-message descriptors and reflection
 * accessor tables, which every message and builder reads back through static getters. Each message
 * decodes itself in a constructor that loops over wire tags, exposes unmodifiable lists, and
 * caches its encoded size, hash and initialization verdict. Each builder gathers fields, tracks
 * presence and list ownership in bit masks, and hands them to a new message in buildPartial; build
 * also rejects messages missing required data. Parsing, merging, comparing and writing nest the
 * same way the data does: Tile delegates to EngineLayer, which delegates to Feature2 and Value2.
 */
package unnamed;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the shared descriptor state; the file descriptor is stored during static initialization,
 * and the four message descriptors and their accessor tables are final fields set once in the
 * static block and read by the nested classes' reflective paths.
 */
public abstract class VectorTileOuterClass {

  /**
   * Left non-final because it is assigned from inside the assigner callback rather than directly
   * in the static block; every lookup below goes through getDescriptor, so it must be set before
   * the message types are read.
   */
  public static Descriptors.FileDescriptor descriptor;
  public static final Descriptors.Descriptor tileDescriptor;
  public static final GeneratedMessageV3.FieldAccessorTable tileFieldAccessorTable;
  public static final Descriptors.Descriptor valueDescriptor;
  public static final GeneratedMessageV3.FieldAccessorTable valueFieldAccessorTable;
  public static final Descriptors.Descriptor featureDescriptor;
  public static final GeneratedMessageV3.FieldAccessorTable featureFieldAccessorTable;
  public static final Descriptors.Descriptor layerDescriptor;
  public static final GeneratedMessageV3.FieldAccessorTable layerFieldAccessorTable;

  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * Returns its argument so the assignment can be used as an expression; the only caller shown is
   * the assigner callback in the static block.
   */
  public static Descriptors.FileDescriptor setDescriptor(final Descriptors.FileDescriptor descriptor) {
    VectorTileOuterClass.descriptor = descriptor;
    return descriptor;
  }

  /**
   * These getters expose values fixed once by the static block; the nested messages and builders
   * call them from getDescriptor, getDescriptorForType and internalGetFieldAccessorTable.
   */
  public static Descriptors.Descriptor getTileDescriptor() {
    return tileDescriptor;
  }

  public static GeneratedMessageV3.FieldAccessorTable getTileFieldAccessorTable() {
    return tileFieldAccessorTable;
  }

  public static Descriptors.Descriptor getFeatureDescriptor() {
    return featureDescriptor;
  }

  public static GeneratedMessageV3.FieldAccessorTable getFeatureFieldAccessorTable() {
    return featureFieldAccessorTable;
  }

  public static Descriptors.Descriptor getValueDescriptor() {
    return valueDescriptor;
  }

  public static GeneratedMessageV3.FieldAccessorTable getValueFieldAccessorTable() {
    return valueFieldAccessorTable;
  }

  public static Descriptors.Descriptor getLayerDescriptor() {
    return layerDescriptor;
  }

  public static GeneratedMessageV3.FieldAccessorTable getLayerFieldAccessorTable() {
    return layerFieldAccessorTable;
  }

  static {
    String[] descriptorData = {""};
    // The callback receives the freshly built root descriptor and stores it; returning null tells
    // the library there is no extension registry to fill for this file.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          @Override
          public ExtensionRegistry assignDescriptors(final Descriptors.FileDescriptor root) {
            setDescriptor(root);
            return null;
          }
        };
    // Builds the file descriptor with no dependency files; the library calls the assigner before
    // returning, which is why getDescriptor already yields a non-null value on the next line.
    Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[]{
        }, assigner);
    // Message types are taken by position: index 0 of the file is the tile, and its nested types
    // are read as 0 value, 1 feature and 2 layer, so these indices must follow the declaration
    // order in the descriptor.
    tileDescriptor = getDescriptor().getMessageTypes().get(0);
    // Each name array lists camel-case field names in descriptor field order; the accessor table
    // pairs them with get, has and set prefixes to find message and builder methods by reflection,
    // so a name that does not match a method breaks reflective access.
    String[] tileFields = {"Layers",};
    tileFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
        tileDescriptor,
        tileFields);
    // The value descriptor is the first type nested inside the tile.
    valueDescriptor = tileDescriptor.getNestedTypes().get(0);
    String[] valueFields = {
      "StringValue", "FloatValue", "DoubleValue", "IntValue", "UintValue", "SintValue", "BoolValue",};
    valueFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
        valueDescriptor,
        valueFields);
    // The feature descriptor is the second nested type.
    featureDescriptor = tileDescriptor.getNestedTypes().get(1);
    String[] featureFields = {"", "Tags", "Type", "Geometry",};
    featureFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
        featureDescriptor,
        featureFields);
    // The layer descriptor is the third nested type, with six fields whose names line up with the
    // EngineLayer accessors.
    layerDescriptor = tileDescriptor.getNestedTypes().get(2);
    String[] layerFields = {"Version", "Name", "Features", "Keys", "Values", "Extent",};
    layerFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
        layerDescriptor,
        layerFields);
  }

  /**
   * Top-level message: a repeated layer field numbered 3 plus support for extensions, which take
   * part in equality, hashing, initialization checks and writing alongside the layers.
   */
  public static final class Tile extends
      GeneratedMessageV3.ExtendableMessage<Tile> implements GeneratedMessageV3.ExtendableMessageOrBuilder<Tile> {

    /**
     * A shared empty instance, and the parser used by parseFrom and by the builder's stream merge;
     * the parser just runs the parsing constructor.
     */
    public static final Tile DEFAULT_INSTANCE;
    public static final Parser<Tile> PARSER;

    static {
      DEFAULT_INSTANCE = new Tile();
      PARSER = new AbstractParser<Tile>() {
        @Override
        public Tile parsePartialFrom(final CodedInputStream input,
                                    final ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return new Tile(input, extensionRegistry);
        }
      };
    }

    /**
     * -1 means not yet checked, 0 known incomplete, 1 known complete; caching is possible because
     * a built message is not changed afterwards.
     */
    public byte memoizedIsInitialized = -1;
    /**
     * Unmodifiable once construction finishes; an empty list rather than null when no layers were
     * read, because both the no-argument constructor and buildPartial assign it.
     */
    public List<EngineLayer> layers;

    /**
     * Used by the builder's buildPartial; this path leaves layers unset, so buildPartial must
     * assign it before handing the message out.
     */
    public Tile(GeneratedMessageV3.ExtendableBuilder<Tile, ?> builder) {
      super(builder);
    }

    public Tile() {
      layers = Collections.emptyList();
    }

    /**
     * Reads tags until readTag returns 0 at the end of input or of the current limit. Tag 26 is
     * field 3 with the length-delimited wire type (3 << 3 | 2), and each occurrence adds one
     * embedded layer. Unrecognized tags go to an unknown-field set so they are written back out
     * unchanged.
     */
    public Tile(
        final CodedInputStream input,
        final ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // The no-argument constructor first puts the empty defaults in place, which fields absent
      // from the input then keep.
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      // Bit 0x1 records that layers has been replaced by a fresh ArrayList, so the first layer
      // allocates and later ones append; the finally block uses the same bit to decide whether to
      // wrap the list.
      int mutable_bitField0_ = 0;
      final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          final int tag = input.readTag();
          switch (tag) {
            case 0: {
              done = true;
              break;
            }
            case 26: {
              if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                layers = new ArrayList<EngineLayer>();
                mutable_bitField0_ |= 0x00000001;
              }
              // Each layer is decoded recursively by EngineLayer's parser within the length prefix
              // read from the stream.
              layers.add(input.readMessage(EngineLayer.PARSER, extensionRegistry));
              break;
            }
            default: {
              // The unknown field is stored; a false result ends the loop as though the message
              // had closed.
              if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (final InvalidProtocolBufferException e) {
        // Attaching the partly read message lets callers recover what was decoded before the
        // failure, as the builders' stream mergeFrom does.
        throw e.setUnfinishedMessage(this);
      } catch (final IOException e) {
        // Plain I/O failures are wrapped so callers see one exception type, still carrying the
        // partial message.
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      } finally {
        // Runs on failure too, so even a partial message exposes an unmodifiable list, a built
        // unknown-field set and a frozen extension set.
        if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
          layers = Collections.unmodifiableList(layers);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }

    public static Tile getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Descriptors.Descriptor getDescriptor() {
      return VectorTileOuterClass.getTileDescriptor();
    }

    /**
     * Starts from the default instance, which toBuilder turns into a fresh empty builder without
     * any merge.
     */
    public static TileBuilder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Parses a complete Tile from a stream; the helper rethrows an underlying IOException directly
     * instead of leaving it wrapped in a parse error.
     */
    public static Tile parseFrom(final InputStream input) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    @Override
    public Tile getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getLayersCount() - 1.
     */
    public EngineLayer getLayers(final int index) {
      return layers.get(index);
    }

    public int getLayersCount() {
      return layers.size();
    }

    public List<EngineLayer> getLayersList() {
      return layers;
    }

    @Override
    public TileBuilder newBuilderForType() {
      return newBuilder();
    }

    @Override
    public TileBuilder newBuilderForType(final GeneratedMessageV3.BuilderParent parent) {
      return new TileBuilder(parent);
    }

    @Override
    public TileBuilder toBuilder() {
      // The default instance needs no copying; any other instance is merged into a new builder,
      // which adopts its unmodifiable layer list rather than copying it element by element.
      return this == DEFAULT_INSTANCE ? new TileBuilder() : new TileBuilder().mergeFrom(this);
    }

    @Override
    public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      // Binds the shared accessor table to the message and builder classes on first reflective
      // use; later calls return the already bound table.
      return VectorTileOuterClass.getTileFieldAccessorTable()
          .ensureFieldAccessorsInitialized(Tile.class, TileBuilder.class);
    }

    /**
     * Two tiles are equal when their layer lists, unknown fields and extension fields all match;
     * an argument that is not a Tile is handed to the superclass comparison.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof Tile)) {
        return super.equals(obj);
      }
      final Tile other = (Tile) obj;
      boolean result = true;
      result = result && getLayersList().equals(other.getLayersList());
      result = result && unknownFields.equals(other.unknownFields);
      result = result && getExtensionFields().equals(other.getExtensionFields());
      return result;
    }

    /**
     * A tile is complete only if every layer is complete (each needs a version and a name) and
     * every extension is; the verdict is cached in memoizedIsInitialized so later calls return at
     * once.
     */
    @Override
    public final boolean isInitialized() {
      final byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }
      for (int i = 0; i < getLayersCount(); i++) {
        if (!getLayers(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      if (!extensionsAreInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Starts from the descriptor's hash; each present field adds 37 times the running hash plus
     * its field number, then 53 times that plus the value's hash. A stored 0 means not yet
     * computed, so a hash that comes out as 0 is recomputed on every call.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 779 + getDescriptor().hashCode();
      if (getLayersCount() > 0) {
        hash = (37 * hash) + 3;
        hash = (53 * hash) + getLayersList().hashCode();
      }
      hash = hashFields(hash, getExtensionFields());
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * -1 in memoizedSize means not yet computed. Each layer costs its tag, a length prefix and its
     * own encoded size, as computeMessageSize gives for field 3; extensions and unknown fields are
     * added on top.
     */
    @Override
    public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
        return size;
      }
      size = 0;
      for (int i = 0; i < layers.size(); i++) {
        size += CodedOutputStream.computeMessageSize(3, layers.get(i));
      }
      size += extensionsSerializedSize();
      size += unknownFields.getSerializedSize();
      this.memoizedSize = size;
      return size;
    }

    @Override
    public void writeTo(final CodedOutputStream output) throws IOException {
      // The extension writer walks the stored extensions in field-number order and is advanced by
      // writeUntil below.
      final GeneratedMessageV3.ExtendableMessage.ExtensionWriter extensionWriter = newExtensionWriter();
      for (int i = 0; i < layers.size(); i++) {
        output.writeMessage(3, layers.get(i));
      }
      // Writes the stored extensions whose field numbers are below 8192, after the layers, then
      // the unknown fields kept from parsing.
      extensionWriter.writeUntil(8192, output);
      unknownFields.writeTo(output);
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
      return unknownFields;
    }

    @Override
    public Parser<Tile> getParserForType() {
      return PARSER;
    }

    /**
     * Mutable builder for Tile. Layers live either in the plain list layers_ or, once
     * getLayersFieldBuilder has run, in layersBuilder_, which then owns them while layers_ is
     * null; each operation first checks which of the two holds the data.
     */
    public static final class TileBuilder extends
        GeneratedMessageV3.ExtendableBuilder<Tile, TileBuilder>
        implements GeneratedMessageV3.ExtendableMessageOrBuilder<Tile> {

      /**
       * Bit 0x1 set means layers_ is a private ArrayList this builder may change; clear means the
       * list may be shared with a built message or another Tile and must be copied before any
       * change.
       */
      public int bitField0_;

      public RepeatedFieldBuilderV3<EngineLayer, EngineLayer.LayerBuilder, MessageOrBuilder> layersBuilder_;

      /**
       * Starts as the shared empty list with the ownership bit clear, so the first edit allocates
       * a private copy.
       */
      public List<EngineLayer> layers_ =
          Collections.emptyList();

      public TileBuilder() {
        maybeForceBuilderInitialization();
      }

      public TileBuilder(
          final GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }

      /**
       * When the library's alwaysUseFieldBuilders flag is on, switches to field-builder mode at
       * construction instead of on first use.
       */
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessageV3.alwaysUseFieldBuilders) {
          getLayersFieldBuilder();
        }
      }

      /**
       * Hands layers_ and its ownership bit to a RepeatedFieldBuilderV3 with this builder as
       * parent for change notifications, then nulls layers_ so the plain-list branches are no
       * longer taken.
       */
      public final RepeatedFieldBuilderV3<EngineLayer, EngineLayer.LayerBuilder, MessageOrBuilder> getLayersFieldBuilder() {
        if (layersBuilder_ == null) {
          layersBuilder_ = new RepeatedFieldBuilderV3<EngineLayer, EngineLayer.LayerBuilder, MessageOrBuilder>(
              layers_,
              ((bitField0_ & 0x00000001) == 0x00000001),
              getParentForChildren(),
              isClean());
          layers_ = null;
        }
        return layersBuilder_;
      }

      /**
       * Appends the other tile's layers after this builder's. When this builder holds none, it
       * adopts the other's unmodifiable list and clears the ownership bit so the next edit copies
       * it; otherwise it copies then appends. Example: a builder with [A] merged with a tile of
       * [B, C] ends with [A, B, C].
       */
      public TileBuilder mergeFrom(final Tile other) {
        if (other == Tile.getDefaultInstance()) {
          return this;
        }
        if (layersBuilder_ == null) {
          if (!other.layers.isEmpty()) {
            if (layers_.isEmpty()) {
              layers_ = other.layers;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              ensureLayersIsMutable();
              layers_.addAll(other.layers);
            }
            onChanged();
          }
        } else {
          if (!other.layers.isEmpty()) {
            // An empty field builder is discarded so the other list can be adopted without
            // copying; it is recreated at once only when the global flag demands field builders.
            if (layersBuilder_.isEmpty()) {
              layersBuilder_.dispose();
              layersBuilder_ = null;
              layers_ = other.layers;
              bitField0_ = (bitField0_ & ~0x00000001);
              layersBuilder_ =
                  GeneratedMessageV3.alwaysUseFieldBuilders ?
                      getLayersFieldBuilder() : null;
            } else {
              // A non-empty field builder appends the other layers in order after its own.
              layersBuilder_.addAllMessages(other.layers);
            }
          }
        }
        // Extension values and unknown fields from the other tile are merged after the layers.
        mergeExtensionFields(other);
        mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      /**
       * Parses a full Tile and merges it in. On a parse error the partly read message is still
       * merged in the finally block before the error propagates, so the builder keeps whatever was
       * read; the underlying IOException is rethrown if there is one.
       */
      @Override
      public TileBuilder mergeFrom(
          final CodedInputStream input,
          final ExtensionRegistryLite extensionRegistry)
          throws IOException {
        Tile parsedMessage = null;
        try {
          parsedMessage = Tile.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (final InvalidProtocolBufferException e) {
          parsedMessage = (Tile) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * A Tile takes the typed merge path; any other message goes through the superclass's
       * descriptor-based merge.
       */
      @Override
      public TileBuilder mergeFrom(final Message other) {
        if (other instanceof Tile) {
          return mergeFrom((Tile) other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      @Override
      public final TileBuilder mergeUnknownFields(final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }

      @Override
      public TileBuilder setField(
          final Descriptors.FieldDescriptor field,
          final Object value) {
        return super.setField(field, value);
      }

      @Override
      public final TileBuilder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return VectorTileOuterClass.getTileFieldAccessorTable()
            .ensureFieldAccessorsInitialized(Tile.class, TileBuilder.class);
      }

      @Override
      public Descriptors.Descriptor getDescriptorForType() {
        return VectorTileOuterClass.getTileDescriptor();
      }

      @Override
      public TileBuilder addRepeatedField(
          final Descriptors.FieldDescriptor field,
          final Object value) {
        return super.addRepeatedField(field, value);
      }

      /**
       * Throws when any layer lacks its required version or name, or an extension is incomplete;
       * buildPartial alone skips that check.
       */
      @Override
      public Tile build() {
        final Tile result = buildPartial();
        if (!result.isInitialized()) {
          throw AbstractMessage.Builder.newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * A privately owned list is wrapped as an unmodifiable view and the ownership bit cleared,
       * so builder and new message share one list until the builder's next edit makes its own
       * copy. In field-builder mode the RepeatedFieldBuilderV3 produces the list instead.
       */
      @Override
      public Tile buildPartial() {
        final Tile result = new Tile(this);
        final int from_bitField0_ = bitField0_;
        if (layersBuilder_ == null) {
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            layers_ = Collections.unmodifiableList(layers_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.layers = layers_;
        } else {
          result.layers = layersBuilder_.build();
        }
        // Tells the builder machinery a message was built, so later changes are reported to a
        // parent builder again.
        onBuilt();
        return result;
      }

      @Override
      public TileBuilder clone() {
        return super.clone();
      }

      /**
       * Copy-on-write step: the first edit after sharing copies the list into a new ArrayList and
       * marks it owned; later edits reuse that copy.
       */
      public final void ensureLayersIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          layers_ = new ArrayList<EngineLayer>(layers_);
          bitField0_ |= 0x00000001;
        }
      }

      @Override
      public Tile getDefaultInstanceForType() {
        return Tile.getDefaultInstance();
      }
    }

    /**
     * Layer message with a version (field 15) and a name (field 1), both required by
     * isInitialized, repeated features (2), string keys (3) and values (4), and an optional extent
     * (5). Presence of version, name and extent is kept in bitField0_ as bits 0x1, 0x2 and 0x4.
     */
    public static final class EngineLayer extends
        GeneratedMessageV3.ExtendableMessage<EngineLayer> implements GeneratedMessageV3.ExtendableMessageOrBuilder<EngineLayer> {

      /**
       * A shared empty layer and the parser used both by parseFrom-style entry points and by
       * Tile's parsing constructor for each embedded layer.
       */
      public static final EngineLayer DEFAULT_INSTANCE;
      public static final Parser<EngineLayer> PARSER;

      static {
        DEFAULT_INSTANCE = new EngineLayer();
        PARSER = new AbstractParser<EngineLayer>() {
          @Override
          public EngineLayer parsePartialFrom(final CodedInputStream input,
                                           final ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
            return new EngineLayer(input, extensionRegistry);
          }
        };
      }

      /**
       * Same caching scheme as in Tile: -1 unknown, 0 incomplete, 1 complete.
       */
      public byte memoizedIsInitialized = -1;
      /**
       * Holds the default 1 until a version is read, so getVersion returns 1 while hasVersion is
       * false.
       */
      public int version_;
      /**
       * Holds either a String or the raw ByteString read from the wire; getName converts it
       * lazily, and volatile makes the cached String visible to other threads.
       */
      public volatile Object name_;
      public List<Feature2> features;
      /**
       * Keeps the raw ByteStrings read from the wire and converts them to String on access; it is
       * made unmodifiable once parsing ends.
       */
      public LazyStringList keys_;
      public List<Value2> values;
      /**
       * Holds the default 4096 until an extent is read, which getExtent reports while hasExtent is
       * false.
       */
      public int extent_;
      /**
       * Presence bits: 0x1 version, 0x2 name, 0x4 extent.
       */
      public int bitField0_;

      /**
       * Used by LayerBuilder.buildPartial, which assigns every field itself.
       */
      public EngineLayer(GeneratedMessageV3.ExtendableBuilder<EngineLayer, ?> builder) {
        super(builder);
      }

      public EngineLayer() {
        version_ = 1;
        name_ = "";
        features = Collections.emptyList();
        keys_ = LazyStringArrayList.EMPTY;
        values = Collections.emptyList();
        extent_ = 4096;
      }

      /**
       * Tags are the field number shifted left by three plus the wire type: 10, 18, 26 and 34 are
       * fields 1 to 4, length-delimited; 40 is field 5 as a varint; 120 is field 15 as a varint
       * (15 << 3 = 120). Fields may arrive in any order and a repeated singular field keeps the
       * last value read.
       */
      public EngineLayer(
          final CodedInputStream input,
          final ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        this();
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        // Bits 0x4, 0x8 and 0x10 mark that features, keys and values now hold fresh mutable lists;
        // they share numbers with presence bits but live in this separate local, so the two never
        // mix.
        int mutable_bitField0_ = 0;
        final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
          boolean done = false;
          while (!done) {
            final int tag = input.readTag();
            switch (tag) {
              case 0: {
                done = true;
                break;
              }
              case 10: {
                final ByteString bs = input.readBytes();
                bitField0_ |= 0x00000002;
                // Stored undecoded; getName decodes it on first call.
                name_ = bs;
                break;
              }
              case 18: {
                if ((mutable_bitField0_ & 0x00000004) != 0x00000004) {
                  features = new ArrayList<Feature2>();
                  mutable_bitField0_ |= 0x00000004;
                }
                features.add(
                    input.readMessage(Feature2.PARSER, extensionRegistry));
                break;
              }
              case 26: {
                final ByteString bs = input.readBytes();
                if ((mutable_bitField0_ & 0x00000008) != 0x00000008) {
                  keys_ = new LazyStringArrayList();
                  mutable_bitField0_ |= 0x00000008;
                }
                // Keys are stored as raw bytes without any UTF-8 check at this point.
                keys_.add(bs);
                break;
              }
              case 34: {
                if ((mutable_bitField0_ & 0x00000010) != 0x00000010) {
                  values = new ArrayList<Value2>();
                  mutable_bitField0_ |= 0x00000010;
                }
                values.add(
                    input.readMessage(Value2.PARSER, extensionRegistry));
                break;
              }
              case 40: {
                bitField0_ |= 0x00000004;
                // readUInt32 returns the raw varint as a Java int, so a value above
                // Integer.MAX_VALUE appears negative.
                extent_ = input.readUInt32();
                break;
              }
              case 120: {
                bitField0_ |= 0x00000001;
                version_ = input.readUInt32();
                break;
              }
              default: {
                if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                  done = true;
                }
                break;
              }
            }
          }
        } catch (final InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(this);
        } catch (final IOException e) {
          throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
          // Runs on failure too: each list that was replaced is wrapped as unmodifiable, and lists
          // never touched remain the shared empty defaults.
          if ((mutable_bitField0_ & 0x00000004) == 0x00000004) {
            features = Collections.unmodifiableList(features);
          }
          if ((mutable_bitField0_ & 0x00000008) == 0x00000008) {
            keys_ = keys_.getUnmodifiableView();
          }
          if ((mutable_bitField0_ & 0x00000010) == 0x00000010) {
            values = Collections.unmodifiableList(values);
          }
          this.unknownFields = unknownFields.build();
          makeExtensionsImmutable();
        }
      }

      public static EngineLayer getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      public static Descriptors.Descriptor getDescriptor() {
        return VectorTileOuterClass.getLayerDescriptor();
      }

      public static LayerBuilder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
      }

      @Override
      public EngineLayer getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
      }

      public boolean hasVersion() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }

      public int getVersion() {
        return version_;
      }

      public boolean hasName() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }

      /**
       * Decodes stored bytes as UTF-8 and replaces them with the String only when the bytes are
       * valid UTF-8, so invalid input keeps its exact bytes for writing back while each call
       * decodes them again.
       */
      public String getName() {
        final Object ref = name_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          final ByteString bs = (ByteString) ref;
          final String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            name_ = s;
          }
          return s;
        }
      }

      public List<Feature2> getFeaturesList() {
        return features;
      }

      public int getFeaturesCount() {
        return features.size();
      }

      public ProtocolStringList getKeysList() {
        return keys_;
      }

      public int getKeysCount() {
        return keys_.size();
      }

      public List<Value2>
      getValuesList() {
        return values;
      }

      public int getValuesCount() {
        return values.size();
      }

      public Value2 getValues(final int index) {
        return values.get(index);
      }

      public boolean hasExtent() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }

      public int getExtent() {
        return extent_;
      }

      @Override
      public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return VectorTileOuterClass.getLayerFieldAccessorTable()
            .ensureFieldAccessorsInitialized(EngineLayer.class, LayerBuilder.class);
      }

      /**
       * Optional fields compare presence first and values only when present, so a layer with no
       * version never equals one with version explicitly set to 1, although both getters return 1.
       * Lists, unknown fields and extensions must match as well.
       */
      @Override
      public boolean equals(final Object obj) {
        if (obj == this) {
          return true;
        }
        if (!(obj instanceof EngineLayer)) {
          return super.equals(obj);
        }
        final EngineLayer other = (EngineLayer) obj;
        boolean result = true;
        result = result && (hasVersion() == other.hasVersion());
        if (hasVersion()) {
          result = result && (getVersion() == other.getVersion());
        }
        result = result && (hasName() == other.hasName());
        if (hasName()) {
          result = result && getName().equals(other.getName());
        }
        result = result && getFeaturesList().equals(other.getFeaturesList());
        result = result && getKeysList().equals(other.getKeysList());
        result = result && getValuesList().equals(other.getValuesList());
        result = result && (hasExtent() == other.hasExtent());
        if (hasExtent()) {
          result = result && (getExtent() == other.getExtent());
        }
        result = result && unknownFields.equals(other.unknownFields);
        result = result && getExtensionFields().equals(other.getExtensionFields());
        return result;
      }

      /**
       * Complete only with version and name both present, every value complete and every extension
       * complete; features are not inspected, and Feature2 has no required fields anyway.
       */
      @Override
      public final boolean isInitialized() {
        final byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
          return true;
        }
        if (isInitialized == 0) {
          return false;
        }
        if (!hasVersion()) {
          memoizedIsInitialized = 0;
          return false;
        }
        if (!hasName()) {
          memoizedIsInitialized = 0;
          return false;
        }
        for (int i = 0; i < getValuesCount(); i++) {
          if (!getValues(i).isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        if (!extensionsAreInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
        memoizedIsInitialized = 1;
        return true;
      }

      /**
       * Uses the same mixing as Tile with these field numbers: 15 version, 1 name, 2 features, 3
       * keys, 4 values, 5 extent. Example for a layer with only version 2: hash = 53 × (37 × h0 +
       * 15) + 2, then extensions and unknown fields, where h0 = 779 + descriptor hash.
       */
      @Override
      public int hashCode() {
        if (memoizedHashCode != 0) {
          return memoizedHashCode;
        }
        int hash = 779 + getDescriptor().hashCode();
        if (hasVersion()) {
          hash = (37 * hash) + 15;
          hash = (53 * hash) + getVersion();
        }
        if (hasName()) {
          hash = (37 * hash) + 1;
          hash = (53 * hash) + getName().hashCode();
        }
        if (getFeaturesCount() > 0) {
          hash = (37 * hash) + 2;
          hash = (53 * hash) + getFeaturesList().hashCode();
        }
        if (getKeysCount() > 0) {
          hash = (37 * hash) + 3;
          hash = (53 * hash) + getKeysList().hashCode();
        }
        if (getValuesCount() > 0) {
          hash = (37 * hash) + 4;
          hash = (53 * hash) + getValuesList().hashCode();
        }
        if (hasExtent()) {
          hash = (37 * hash) + 5;
          hash = (53 * hash) + getExtent();
        }
        hash = hashFields(hash, getExtensionFields());
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
      }

      /**
       * Sums the same fields writeTo emits. Keys are written as separate length-delimited entries,
       * so the total is each string's length prefix plus bytes, plus one tag byte per key because
       * tag 26 fits in a single byte. Example: keys "a" and "bc" cost (1 + 1) + (1 + 2) + 2 = 7
       * bytes.
       */
      @Override
      public int getSerializedSize() {
        int size = this.memoizedSize;
        if (size != -1) {
          return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000002) == 0x00000002) {
          size += GeneratedMessageV3.computeStringSize(1, name_);
        }
        for (int i = 0; i < features.size(); i++) {
          size += CodedOutputStream.computeMessageSize(2, features.get(i));
        }
        int dataSize = 0;
        for (int i = 0; i < keys_.size(); i++) {
          // getRaw returns the stored object, String or ByteString, without forcing a conversion.
          dataSize += GeneratedMessageV3.computeStringSizeNoTag(keys_.getRaw(i));
        }
        size += dataSize;
        size += getKeysList().size();
        for (int i = 0; i < values.size(); i++) {
          size += CodedOutputStream.computeMessageSize(4, values.get(i));
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
          size += CodedOutputStream.computeUInt32Size(5, extent_);
        }
        if ((bitField0_ & 0x00000001) == 0x00000001) {
          size += CodedOutputStream.computeUInt32Size(15, version_);
        }
        size += extensionsSerializedSize();
        size += unknownFields.getSerializedSize();
        this.memoizedSize = size;
        return size;
      }

      @Override
      public LayerBuilder newBuilderForType() {
        return newBuilder();
      }

      @Override
      public LayerBuilder newBuilderForType(final GeneratedMessageV3.BuilderParent parent) {
        return new LayerBuilder(parent);
      }

      @Override
      public LayerBuilder toBuilder() {
        return this == DEFAULT_INSTANCE ? new LayerBuilder() : new LayerBuilder().mergeFrom(this);
      }

      /**
       * Writes name, features, keys, values, extent and then version, so fields appear in number
       * order 1 to 5 and then 15, matching what getSerializedSize counted; extensions and unknown
       * fields follow.
       */
      @Override
      public void writeTo(final CodedOutputStream output) throws IOException {
        final GeneratedMessageV3.ExtendableMessage.ExtensionWriter extensionWriter = newExtensionWriter();
        if ((bitField0_ & 0x00000002) == 0x00000002) {
          GeneratedMessageV3.writeString(output, 1, name_);
        }
        for (int i = 0; i < features.size(); i++) {
          output.writeMessage(2, features.get(i));
        }
        for (int i = 0; i < keys_.size(); i++) {
          GeneratedMessageV3.writeString(output, 3, keys_.getRaw(i));
        }
        for (int i = 0; i < values.size(); i++) {
          output.writeMessage(4, values.get(i));
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
          output.writeUInt32(5, extent_);
        }
        if ((bitField0_ & 0x00000001) == 0x00000001) {
          output.writeUInt32(15, version_);
        }
        // 536870912 is 2^29, one above the largest legal field number, so every stored extension
        // is written.
        extensionWriter.writeUntil(536870912, output);
        unknownFields.writeTo(output);
      }

      @Override
      public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
      }

      @Override
      public Parser<EngineLayer> getParserForType() {
        return PARSER;
      }

      /**
       * Builder bits: 0x1 version, 0x2 name, 0x4, 0x8 and 0x10 whether the features, keys and
       * values lists are privately owned, 0x20 extent; buildPartial maps these onto the message's
       * 0x1, 0x2 and 0x4. Features and values can each move into a RepeatedFieldBuilderV3, after
       * which the matching list field is null.
       */
      public static final class LayerBuilder extends
          GeneratedMessageV3.ExtendableBuilder<EngineLayer, LayerBuilder>
          implements GeneratedMessageV3.ExtendableMessageOrBuilder<EngineLayer> {
        public int bitField0_;

        public RepeatedFieldBuilderV3<Feature2, Feature2.FeatureBuilder, MessageOrBuilder> featuresBuilder_;
        public RepeatedFieldBuilderV3<Value2, Value2.Value2Builder, MessageOrBuilder> valuesBuilder_;
        /**
         * These defaults match the message's no-argument constructor, so an untouched builder
         * builds a layer equal in values to the default one.
         */
        public int version_ = 1;
        public Object name_ = "";
        public List<Feature2> features =
            Collections.emptyList();
        public LazyStringList keys_ = LazyStringArrayList.EMPTY;
        public List<Value2> values =
            Collections.emptyList();
        public int extent_ = 4096;

        public LayerBuilder() {
          maybeForceBuilderInitialization();
        }

        public LayerBuilder(
            final GeneratedMessageV3.BuilderParent parent) {
          super(parent);
          maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
          if (GeneratedMessageV3.alwaysUseFieldBuilders) {
            getFeaturesFieldBuilder();
            getValuesFieldBuilder();
          }
        }

        /**
         * Copy-on-write for values: the first edit after sharing copies into a new ArrayList and
         * sets bit 0x10.
         */
        public final void ensureValuesIsMutable() {
          if (!((bitField0_ & 0x00000010) == 0x00000010)) {
            values = new ArrayList<Value2>(values);
            bitField0_ |= 0x00000010;
          }
        }

        @Override
        public EngineLayer getDefaultInstanceForType() {
          return EngineLayer.getDefaultInstance();
        }

        /**
         * Hands the features list and its ownership bit to a RepeatedFieldBuilderV3 and nulls the
         * list, so all later feature access goes through the field builder.
         */
        public final RepeatedFieldBuilderV3<Feature2, Feature2.FeatureBuilder, MessageOrBuilder> getFeaturesFieldBuilder() {
          if (featuresBuilder_ == null) {
            featuresBuilder_ = new RepeatedFieldBuilderV3<Feature2, Feature2.FeatureBuilder, MessageOrBuilder>(
                features,
                ((bitField0_ & 0x00000004) == 0x00000004),
                getParentForChildren(),
                isClean());
            features = null;
          }
          return featuresBuilder_;
        }

        /**
         * Same hand-off as for features, using bit 0x10 and the values list.
         */
        public final RepeatedFieldBuilderV3<Value2, Value2.Value2Builder, MessageOrBuilder>
        getValuesFieldBuilder() {
          if (valuesBuilder_ == null) {
            valuesBuilder_ = new RepeatedFieldBuilderV3<Value2, Value2.Value2Builder, MessageOrBuilder>(
                values,
                ((bitField0_ & 0x00000010) == 0x00000010),
                getParentForChildren(),
                isClean());
            values = null;
          }
          return valuesBuilder_;
        }

        /**
         * Singular fields present in the other layer overwrite this builder's; repeated fields
         * append after this builder's entries. The name is copied as the raw object, String or
         * ByteString, without decoding. Version and extent go through their setters, which set the
         * builder's own presence bits.
         */
        public LayerBuilder mergeFrom(final EngineLayer other) {
          if (other == EngineLayer.getDefaultInstance()) {
            return this;
          }
          if (other.hasVersion()) {
            setVersion(other.getVersion());
          }
          if (other.hasName()) {
            bitField0_ |= 0x00000002;
            name_ = other.name_;
            onChanged();
          }
          if (featuresBuilder_ == null) {
            if (!other.features.isEmpty()) {
              if (features.isEmpty()) {
                features = other.features;
                bitField0_ = (bitField0_ & ~0x00000004);
              } else {
                ensureFeaturesIsMutable();
                features.addAll(other.features);
              }
              onChanged();
            }
          } else {
            if (!other.features.isEmpty()) {
              // An empty field builder is discarded so the other list can be adopted without
              // copying; it is recreated only when the global flag demands field builders.
              if (featuresBuilder_.isEmpty()) {
                featuresBuilder_.dispose();
                featuresBuilder_ = null;
                features = other.features;
                bitField0_ = (bitField0_ & ~0x00000004);
                featuresBuilder_ =
                    GeneratedMessageV3.alwaysUseFieldBuilders ?
                        getFeaturesFieldBuilder() : null;
              } else {
                featuresBuilder_.addAllMessages(other.features);
              }
            }
          }
          // Keys have no field-builder mode, so only the adopt-or-copy choice applies: an empty
          // builder list takes the other's list, a non-empty one is copied and extended.
          if (!other.keys_.isEmpty()) {
            if (keys_.isEmpty()) {
              keys_ = other.keys_;
              bitField0_ = (bitField0_ & ~0x00000008);
            } else {
              ensureKeysIsMutable();
              keys_.addAll(other.keys_);
            }
            onChanged();
          }
          if (valuesBuilder_ == null) {
            if (!other.values.isEmpty()) {
              if (values.isEmpty()) {
                values = other.values;
                bitField0_ = (bitField0_ & ~0x00000010);
              } else {
                ensureValuesIsMutable();
                values.addAll(other.values);
              }
              onChanged();
            }
          } else {
            if (!other.values.isEmpty()) {
              if (valuesBuilder_.isEmpty()) {
                valuesBuilder_.dispose();
                valuesBuilder_ = null;
                values = other.values;
                bitField0_ = (bitField0_ & ~0x00000010);
                valuesBuilder_ =
                    GeneratedMessageV3.alwaysUseFieldBuilders ?
                        getValuesFieldBuilder() : null;
              } else {
                valuesBuilder_.addAllMessages(other.values);
              }
            }
          }
          if (other.hasExtent()) {
            setExtent(other.getExtent());
          }
          // Extension values and unknown fields are merged after all regular fields.
          mergeExtensionFields(other);
          mergeUnknownFields(other.unknownFields);
          onChanged();
          return this;
        }

        /**
         * Parses a full layer and merges it; on a parse error the partly read layer is still
         * merged before the error propagates.
         */
        @Override
        public LayerBuilder mergeFrom(
            final CodedInputStream input,
            final ExtensionRegistryLite extensionRegistry)
            throws IOException {
          EngineLayer parsedMessage = null;
          try {
            parsedMessage = EngineLayer.PARSER.parsePartialFrom(input, extensionRegistry);
          } catch (final InvalidProtocolBufferException e) {
            parsedMessage = (EngineLayer) e.getUnfinishedMessage();
            throw e.unwrapIOException();
          } finally {
            if (parsedMessage != null) {
              mergeFrom(parsedMessage);
            }
          }
          return this;
        }

        @Override
        public LayerBuilder mergeFrom(final Message other) {
          if (other instanceof EngineLayer) {
            return mergeFrom((EngineLayer) other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }

        @Override
        public final LayerBuilder mergeUnknownFields(final UnknownFieldSet unknownFields) {
          return super.mergeUnknownFields(unknownFields);
        }

        /**
         * Uses builder bit 0x20 because 0x4 here marks ownership of the features list;
         * buildPartial translates it to the message's 0x4.
         */
        public LayerBuilder setExtent(int value) {
          bitField0_ |= 0x00000020;
          extent_ = value;
          onChanged();
          return this;
        }

        @Override
        public LayerBuilder setField(
            final Descriptors.FieldDescriptor field,
            final Object value) {
          return super.setField(field, value);
        }

        @Override
        public final LayerBuilder setUnknownFields(
            final UnknownFieldSet unknownFields) {
          return super.setUnknownFields(unknownFields);
        }

        /**
         * Version keeps bit 0x1 both here and in the message.
         */
        public LayerBuilder setVersion(int value) {
          bitField0_ |= 0x00000001;
          version_ = value;
          onChanged();
          return this;
        }

        @Override
        public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
          return VectorTileOuterClass.getLayerFieldAccessorTable()
              .ensureFieldAccessorsInitialized(EngineLayer.class, LayerBuilder.class);
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
          return VectorTileOuterClass.getLayerDescriptor();
        }

        @Override
        public LayerBuilder addRepeatedField(
            final Descriptors.FieldDescriptor field,
            final Object value) {
          return super.addRepeatedField(field, value);
        }

        /**
         * Throws when version or name is missing, a value is incomplete or an extension is
         * incomplete.
         */
        @Override
        public EngineLayer build() {
          final EngineLayer result = buildPartial();
          if (!result.isInitialized()) {
            throw AbstractMessage.Builder.newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Presence bits are rebuilt from scratch: version and name keep 0x1 and 0x2, extent moves
         * from 0x20 to 0x4. Field values are copied even when absent, so a built layer without a
         * version still reports 1 and without an extent 4096, with the presence bit clear.
         */
        @Override
        public EngineLayer buildPartial() {
          final EngineLayer result = new EngineLayer(this);
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ |= 0x00000001;
          }
          result.version_ = version_;
          if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
            to_bitField0_ |= 0x00000002;
          }
          result.name_ = name_;
          // Lists the builder owns are frozen and their ownership bits cleared, so builder and
          // message share them until the builder's next edit copies them.
          if (featuresBuilder_ == null) {
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
              features = Collections.unmodifiableList(features);
              bitField0_ = (bitField0_ & ~0x00000004);
            }
            result.features = features;
          } else {
            result.features = featuresBuilder_.build();
          }
          if (((bitField0_ & 0x00000008) == 0x00000008)) {
            keys_ = keys_.getUnmodifiableView();
            bitField0_ = (bitField0_ & ~0x00000008);
          }
          result.keys_ = keys_;
          if (valuesBuilder_ == null) {
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
              values = Collections.unmodifiableList(values);
              bitField0_ = (bitField0_ & ~0x00000010);
            }
            result.values = values;
          } else {
            result.values = valuesBuilder_.build();
          }
          if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
            to_bitField0_ |= 0x00000004;
          }
          result.extent_ = extent_;
          result.bitField0_ = to_bitField0_;
          onBuilt();
          return result;
        }

        @Override
        public LayerBuilder clone() {
          return super.clone();
        }

        /**
         * Copy-on-write for features, using bit 0x4.
         */
        public final void ensureFeaturesIsMutable() {
          if (!((bitField0_ & 0x00000004) == 0x00000004)) {
            features = new ArrayList<Feature2>(features);
            bitField0_ |= 0x00000004;
          }
        }

        /**
         * Copy-on-write for keys; the new LazyStringArrayList copies the existing entries, keeping
         * raw bytes where they are stored.
         */
        public final void ensureKeysIsMutable() {
          if (!((bitField0_ & 0x00000008) == 0x00000008)) {
            keys_ = new LazyStringArrayList(keys_);
            bitField0_ |= 0x00000008;
          }
        }
      }
    }

    /**
     * Feature message without extensions: an optional id (field 1, uint64), an optional geometry
     * type (field 3) and two unsigned integer lists, tags (2) and geometry (4), written packed.
     * Presence bits are 0x1 for id and 0x2 for type.
     */
    public static final class Feature2 extends
        GeneratedMessageV3 implements MessageOrBuilder {
      public static final Feature2 DEFAULT_INSTANCE;

      public static final Parser<Feature2> PARSER;

      static {
        DEFAULT_INSTANCE = new Feature2();
        PARSER = new AbstractParser<Feature2>() {
          @Override
          public Feature2 parsePartialFrom(final CodedInputStream input,
                                              final ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
            return new Feature2(input, extensionRegistry);
          }
        };
      }

      /**
       * The packed tags payload length in bytes, saved by getSerializedSize so writeTo can emit it
       * as the length prefix; -1 until the size has been computed.
       */
      public int tagsMemoizedSerializedSize = -1;

      /**
       * Same as tagsMemoizedSerializedSize, for the packed geometry payload.
       */
      public int geometryMemoizedSerializedSize = -1;

      public byte memoizedIsInitialized = -1;

      /**
       * Read with readUInt64 into a signed long, so ids above Long.MAX_VALUE appear negative.
       */
      public long id_;

      public List<Integer> tags_;

      /**
       * Holds a GeomType number; parsing and setType store only numbers that map to a constant.
       */
      public int type_;

      public List<Integer> geometry_;

      public int bitField0_;

      public Feature2(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
      }

      public Feature2() {
        id_ = 0L;
        tags_ = Collections.emptyList();
        type_ = 0;
        geometry_ = Collections.emptyList();
      }

      /**
       * Accepts each list field both unpacked (tags 16 and 32, one varint per tag) and packed
       * (tags 18 and 34, a byte length followed by varints); both forms append to the same list in
       * arrival order.
       */
      public Feature2(
          final CodedInputStream input,
          final ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        this();
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder();
        try {
          boolean done = false;
          while (!done) {
            final int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 8: {
                bitField0_ |= 0x00000001;
                id_ = input.readUInt64();
                break;
              }
              case 16: {
                if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
                  tags_ = new ArrayList<Integer>();
                  mutable_bitField0_ |= 0x00000002;
                }
                tags_.add(input.readUInt32());
                break;
              }
              case 18: {
                // pushLimit confines reads to the packed payload; the list is only allocated when
                // the payload is non-empty, so an empty packed field leaves the shared empty list
                // in place. popLimit then restores the enclosing limit.
                final int limit = input.pushLimit(input.readRawVarint32());
                if (!((mutable_bitField0_ & 0x00000002) == 0x00000002) && input.getBytesUntilLimit() > 0) {
                  tags_ = new ArrayList<Integer>();
                  mutable_bitField0_ |= 0x00000002;
                }
                while (input.getBytesUntilLimit() > 0) {
                  tags_.add(input.readUInt32());
                }
                input.popLimit(limit);
                break;
              }
              case 24: {
                // A number with no GeomType constant goes into the unknown fields as field 3 and
                // leaves hasType false; for example a raw 7 is kept there and written back
                // unchanged by writeTo.
                final int rawValue = input.readEnum();
                final GeomType value = GeomType.valueOf(rawValue);
                if (value == null) {
                  unknownFields.mergeVarintField(3, rawValue);
                } else {
                  bitField0_ |= 0x00000002;
                  type_ = rawValue;
                }
                break;
              }
              case 32: {
                if (!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                  geometry_ = new ArrayList<Integer>();
                  mutable_bitField0_ |= 0x00000008;
                }
                geometry_.add(input.readUInt32());
                break;
              }
              case 34: {
                final int limit = input.pushLimit(input.readRawVarint32());
                if (!((mutable_bitField0_ & 0x00000008) == 0x00000008) && input.getBytesUntilLimit() > 0) {
                  geometry_ = new ArrayList<Integer>();
                  mutable_bitField0_ |= 0x00000008;
                }
                while (input.getBytesUntilLimit() > 0) {
                  geometry_.add(input.readUInt32());
                }
                input.popLimit(limit);
                break;
              }
              default: {
                if (!parseUnknownField(
                    input,
                    unknownFields,
                    extensionRegistry,
                    tag)) {
                  done = true;
                }
                break;
              }
            }
          }
        } catch (final InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(this);
        } catch (final IOException e) {
          throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
          // Runs on failure too, freezing whichever lists were replaced.
          if ((mutable_bitField0_ & 0x00000002) == 0x00000002) {
            tags_ = Collections.unmodifiableList(tags_);
          }
          if ((mutable_bitField0_ & 0x00000008) == 0x00000008) {
            geometry_ = Collections.unmodifiableList(geometry_);
          }
          this.unknownFields = unknownFields.build();
          makeExtensionsImmutable();
        }
      }

      public static Feature2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      public static Descriptors.Descriptor getDescriptor() {
        return VectorTileOuterClass.getFeatureDescriptor();
      }

      public static FeatureBuilder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
      }

      @Override
      public Feature2 getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
      }

      public int getGeometryCount() {
        return geometry_.size();
      }

      public List<Integer> getGeometryList() {
        return geometry_;
      }

      public long getId() {
        return id_;
      }

      public int getTagsCount() {
        return tags_.size();
      }

      public List<Integer> getTagsList() {
        return tags_;
      }

      /**
       * Maps the stored number back to a constant, giving UNKNOWN for a number outside the enum;
       * when no type was read the stored 0 also maps to UNKNOWN.
       */
      public GeomType getType() {
        final GeomType result = GeomType.valueOf(type_);
        return result == null ? GeomType.UNKNOWN : result;
      }

      public boolean hasId() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }

      public boolean hasType() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }

      @Override
      public FeatureBuilder newBuilderForType() {
        return newBuilder();
      }

      @Override
      public FeatureBuilder newBuilderForType(final GeneratedMessageV3.BuilderParent parent) {
        return new FeatureBuilder(parent);
      }

      @Override
      public FeatureBuilder toBuilder() {
        return this == DEFAULT_INSTANCE ? new FeatureBuilder() : new FeatureBuilder().mergeFrom(this);
      }

      @Override
      public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return VectorTileOuterClass.getFeatureFieldAccessorTable().ensureFieldAccessorsInitialized(Feature2.class, FeatureBuilder.class);
      }

      /**
       * Compares presence, then values, for id and type, and element by element for the lists;
       * type is compared as its raw number. No extension comparison is needed since this message
       * is not extendable.
       */
      @Override
      public boolean equals(final Object obj) {
        if (obj == this) {
          return true;
        }
        if (!(obj instanceof Feature2)) {
          return super.equals(obj);
        }
        final Feature2 other = (Feature2) obj;
        boolean result = true;
        result = result && (hasId() == other.hasId());
        if (hasId()) {
          result = result && (getId() == other.getId());
        }
        result = result && getTagsList().equals(other.getTagsList());
        result = result && (hasType() == other.hasType());
        if (hasType()) {
          result = result && type_ == other.type_;
        }
        result = result && getGeometryList().equals(other.getGeometryList());
        result = result && unknownFields.equals(other.unknownFields);
        return result;
      }

      /**
       * This message has no required fields, so this always returns true; the memo only saves
       * repeating the branch.
       */
      @Override
      public final boolean isInitialized() {
        final byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
          return true;
        }
        if (isInitialized == 0) {
          return false;
        }
        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public int hashCode() {
        if (memoizedHashCode != 0) {
          return memoizedHashCode;
        }
        // Mixing uses field numbers 1 id, 2 tags, 3 type and 4 geometry; the id's 64 bits are
        // folded by Internal.hashLong.
        int hash = 779 + getDescriptor().hashCode();
        if (hasId()) {
          hash = (37 * hash) + 1;
          hash = (53 * hash) + Internal.hashLong(getId());
        }
        if (getTagsCount() > 0) {
          hash = (37 * hash) + 2;
          hash = (53 * hash) + getTagsList().hashCode();
        }
        if (hasType()) {
          hash = (37 * hash) + 3;
          hash = (53 * hash) + type_;
        }
        if (getGeometryCount() > 0) {
          hash = (37 * hash) + 4;
          hash = (53 * hash) + getGeometryList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
      }

      /**
       * Each non-empty list costs one tag byte (18 or 34), a varint length and the varints
       * themselves. Example: tags [1, 300] take 1 + 2 = 3 payload bytes, so they add 3 + 1 + 1 = 5
       * bytes, and 3 is saved as the packed length for writeTo.
       */
      @Override
      public int getSerializedSize() {
        int size = this.memoizedSize;
        if (size != -1) {
          return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
          size += CodedOutputStream.computeUInt64Size(1, id_);
        }
        int dataSize = 0;
        for (int i = 0; i < tags_.size(); i++) {
          dataSize += CodedOutputStream.computeUInt32SizeNoTag(tags_.get(i));
        }
        size += dataSize;
        if (!getTagsList().isEmpty()) {
          size += 1;
          size += CodedOutputStream.computeInt32SizeNoTag(dataSize);
        }
        // Saved even for an empty list, where it is 0 and writeTo writes no prefix.
        tagsMemoizedSerializedSize = dataSize;
        if ((bitField0_ & 0x00000002) == 0x00000002) {
          size += CodedOutputStream.computeEnumSize(3, type_);
        }
        dataSize = 0;
        for (int i = 0; i < geometry_.size(); i++) {
          dataSize += CodedOutputStream.computeUInt32SizeNoTag(geometry_.get(i));
        }
        size += dataSize;
        if (!getGeometryList().isEmpty()) {
          size += 1;
          size += CodedOutputStream.computeInt32SizeNoTag(dataSize);
        }
        geometryMemoizedSerializedSize = dataSize;
        size += unknownFields.getSerializedSize();
        this.memoizedSize = size;
        return size;
      }

      @Override
      public void writeTo(final CodedOutputStream output) throws IOException {
        // Computes the packed field sizes written below
        getSerializedSize();
        if ((bitField0_ & 0x00000001) == 0x00000001) {
          output.writeUInt64(1, id_);
        }
        // The packed tag 18 (field 2, length-delimited) and the saved length precede the raw
        // varints; tags are always written packed, even if they arrived unpacked.
        if (getTagsList().size() > 0) {
          output.writeUInt32NoTag(18);
          output.writeUInt32NoTag(tagsMemoizedSerializedSize);
        }
        for (int i = 0; i < tags_.size(); i++) {
          output.writeUInt32NoTag(tags_.get(i));
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
          // Type is written only when present, so an unmapped number kept in the unknown fields is
          // written by unknownFields.writeTo instead.
          output.writeEnum(3, type_);
        }
        // Same packed layout for geometry using tag 34 (field 4, length-delimited).
        if (getGeometryList().size() > 0) {
          output.writeUInt32NoTag(34);
          output.writeUInt32NoTag(geometryMemoizedSerializedSize);
        }
        for (int i = 0; i < geometry_.size(); i++) {
          output.writeUInt32NoTag(geometry_.get(i));
        }
        unknownFields.writeTo(output);
      }

      @Override
      public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
      }

      @Override
      public Parser<Feature2> getParserForType() {
        return PARSER;
      }

      /**
       * Builder bits: 0x1 id, 0x2 tags list privately owned, 0x4 type, 0x8 geometry list privately
       * owned; buildPartial moves type's 0x4 to the message's 0x2.
       */
      public static final class FeatureBuilder extends
          GeneratedMessageV3.Builder<FeatureBuilder> implements MessageOrBuilder {

        public int bitField0_;

        public long id_;

        public List<Integer> tags_ = Collections.emptyList();

        public int type_ = 0;

        public List<Integer> geometry_ = Collections.emptyList();

        public FeatureBuilder() {
          maybeForceBuilderInitialization();
        }

        public FeatureBuilder(
              final GeneratedMessageV3.BuilderParent parent) {
          super(parent);
          maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
          if (GeneratedMessageV3.alwaysUseFieldBuilders) {
            // no message fields to initialize
          }
        }

        /**
         * Sets the id and its presence bit; any long value is accepted.
         */
        public FeatureBuilder setId(long value) {
          bitField0_ |= 0x00000001;
          id_ = value;
          onChanged();
          return this;
        }

        /**
         * A null type is rejected; otherwise the constant's number is stored and bit 0x4 marks it
         * present.
         */
        public FeatureBuilder setType(final GeomType value) {
          if (value == null) {
            throw new NullPointerException();
          }
          bitField0_ |= 0x00000004;
          type_ = value.getNumber();
          onChanged();
          return this;
        }

        @Override
        public final FeatureBuilder setUnknownFields(
            final UnknownFieldSet unknownFields) {
          return super.setUnknownFields(unknownFields);
        }

        @Override
        public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
          return VectorTileOuterClass.getFeatureFieldAccessorTable().ensureFieldAccessorsInitialized(Feature2.class, FeatureBuilder.class);
        }

        @Override
        public FeatureBuilder addRepeatedField(final Descriptors.FieldDescriptor field, final Object value) {
          return super.addRepeatedField(field, value);
        }

        /**
         * Never throws for a missing field, since Feature2.isInitialized always returns true.
         */
        @Override
        public Feature2 build() {
          final Feature2 result = buildPartial();
          if (!result.isInitialized()) {
            throw AbstractMessage.Builder.newUninitializedMessageException(result);
          }
          return result;
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
          return VectorTileOuterClass.getFeatureDescriptor();
        }

        /**
         * Id keeps bit 0x1 and type moves from 0x4 to 0x2; owned lists are frozen and their bits
         * cleared, so builder and message share them until the builder's next edit copies them.
         */
        @Override
        public Feature2 buildPartial() {
          final Feature2 result = new Feature2(this);
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ |= 0x00000001;
          }
          result.id_ = id_;
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
            tags_ = Collections.unmodifiableList(tags_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          result.tags_ = tags_;
          if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
            to_bitField0_ |= 0x00000002;
          }
          result.type_ = type_;
          if (((bitField0_ & 0x00000008) == 0x00000008)) {
            geometry_ = Collections.unmodifiableList(geometry_);
            bitField0_ = (bitField0_ & ~0x00000008);
          }
          result.geometry_ = geometry_;
          result.bitField0_ = to_bitField0_;
          onBuilt();
          return result;
        }

        @Override
        public FeatureBuilder clone() {
          return super.clone();
        }

        /**
         * Copy-on-write for geometry, using bit 0x8.
         */
        public final void ensureGeometryIsMutable() {
          if (!((bitField0_ & 0x00000008) == 0x00000008)) {
            geometry_ = new ArrayList<Integer>(geometry_);
            bitField0_ |= 0x00000008;
          }
        }

        /**
         * Copy-on-write for tags, using bit 0x2.
         */
        public final void ensureTagsIsMutable() {
          if (!((bitField0_ & 0x00000002) == 0x00000002)) {
            tags_ = new ArrayList<Integer>(tags_);
            bitField0_ |= 0x00000002;
          }
        }

        @Override
        public Feature2 getDefaultInstanceForType() {
          return Feature2.getDefaultInstance();
        }

        /**
         * Id and type overwrite this builder's when present in the other feature; tags and
         * geometry append, adopting the other's unmodifiable list when this builder's is empty.
         * Example: builder tags [1, 2] merged with tags [3] are copied and become [1, 2, 3].
         */
        public FeatureBuilder mergeFrom(final Feature2 other) {
          if (other == Feature2.getDefaultInstance()) {
            return this;
          }
          if (other.hasId()) {
            setId(other.getId());
          }
          if (!other.tags_.isEmpty()) {
            if (tags_.isEmpty()) {
              tags_ = other.tags_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              ensureTagsIsMutable();
              tags_.addAll(other.tags_);
            }
            onChanged();
          }
          if (other.hasType()) {
            setType(other.getType());
          }
          if (!other.geometry_.isEmpty()) {
            if (geometry_.isEmpty()) {
              geometry_ = other.geometry_;
              bitField0_ = (bitField0_ & ~0x00000008);
            } else {
              ensureGeometryIsMutable();
              geometry_.addAll(other.geometry_);
            }
            onChanged();
          }
          mergeUnknownFields(other.unknownFields);
          onChanged();
          return this;
        }

        /**
         * Parses a full feature and merges it; on a parse error the partly read feature is still
         * merged before the error propagates.
         */
        @Override
        public FeatureBuilder mergeFrom(
            final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
            throws IOException {
          Feature2 parsedMessage = null;
          try {
            parsedMessage = Feature2.PARSER.parsePartialFrom(input, extensionRegistry);
          } catch (final InvalidProtocolBufferException e) {
            parsedMessage = (Feature2) e.getUnfinishedMessage();
            throw e.unwrapIOException();
          } finally {
            if (parsedMessage != null) {
              mergeFrom(parsedMessage);
            }
          }
          return this;
        }

        /**
         * A Feature2 takes the typed merge path; other messages use the superclass's
         * descriptor-based merge.
         */
        @Override
        public FeatureBuilder mergeFrom(final Message other) {
          if (other instanceof Feature2) {
            return mergeFrom((Feature2) other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }

        @Override
        public final FeatureBuilder mergeUnknownFields(final UnknownFieldSet unknownFields) {
          return super.mergeUnknownFields(unknownFields);
        }

        @Override
        public FeatureBuilder setField(final Descriptors.FieldDescriptor field, final Object value) {
          return super.setField(field, value);
        }
      }
    }

    /**
     * Value message with seven optional fields, string (1), float (2), double (3), int64 (4),
     * uint64 (5), sint64 (6) and bool (7), each with its own presence bit from 0x1 to 0x40 in
     * field order; several may be present together.
     */
    public static final class Value2 extends
        GeneratedMessageV3.ExtendableMessage<Value2> implements GeneratedMessageV3.ExtendableMessageOrBuilder<Value2> {

      public static final Value2 DEFAULT_INSTANCE;
      public static final Parser<Value2> PARSER;

      static {
        DEFAULT_INSTANCE = new Value2();
        PARSER = new AbstractParser<Value2>() {
          @Override
          public Value2 parsePartialFrom(final CodedInputStream input,
                                           final ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
            return new Value2(input, extensionRegistry);
          }
        };
      }

      public byte memoizedIsInitialized = -1;
      /**
       * Either a String or the raw ByteString read from the wire, converted lazily by
       * getStringValue; volatile makes the cached String visible to other threads.
       */
      public volatile Object stringValue_;
      public float floatValue_;
      public double doubleValue_;
      public long intValue_;
      public long uintValue_;
      public long sintValue_;
      public boolean boolValue_;
      public int bitField0_;

      public Value2(GeneratedMessageV3.ExtendableBuilder<Value2, ?> builder) {
        super(builder);
      }

      public Value2() {
        stringValue_ = "";
        floatValue_ = 0F;
        doubleValue_ = 0D;
        intValue_ = 0L;
        uintValue_ = 0L;
        sintValue_ = 0L;
        boolValue_ = false;
      }

      /**
       * Tag 21 is field 2 as fixed 32-bit (wire type 5) and 25 is field 3 as fixed 64-bit (wire
       * type 1); the others are varints. readSInt64 undoes zigzag encoding, so sintValue_ holds
       * the plain signed value.
       */
      public Value2(
          final CodedInputStream input,
          final ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        this();
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
          boolean done = false;
          while (!done) {
            final int tag = input.readTag();
            switch (tag) {
              case 0: {
                done = true;
                break;
              }
              case 10: {
                final ByteString bs = input.readBytes();
                bitField0_ |= 0x00000001;
                stringValue_ = bs;
                break;
              }
              case 21: {
                bitField0_ |= 0x00000002;
                floatValue_ = input.readFloat();
                break;
              }
              case 25: {
                bitField0_ |= 0x00000004;
                doubleValue_ = input.readDouble();
                break;
              }
              case 32: {
                bitField0_ |= 0x00000008;
                intValue_ = input.readInt64();
                break;
              }
              case 40: {
                bitField0_ |= 0x00000010;
                // Read into a signed long, so values above Long.MAX_VALUE appear negative.
                uintValue_ = input.readUInt64();
                break;
              }
              case 48: {
                bitField0_ |= 0x00000020;
                sintValue_ = input.readSInt64();
                break;
              }
              case 56: {
                bitField0_ |= 0x00000040;
                boolValue_ = input.readBool();
                break;
              }
              default: {
                if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                  done = true;
                }
                break;
              }
            }
          }
        } catch (final InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(this);
        } catch (final IOException e) {
          throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
          // Runs on failure too, so the partial message carries a built unknown-field set.
          this.unknownFields = unknownFields.build();
          makeExtensionsImmutable();
        }
      }

      public static Value2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      public static Descriptors.Descriptor getDescriptor() {
        return VectorTileOuterClass.getValueDescriptor();
      }

      public static Value2Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
      }

      public boolean getBoolValue() {
        return boolValue_;
      }

      @Override
      public Value2 getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
      }

      public double getDoubleValue() {
        return doubleValue_;
      }

      public float getFloatValue() {
        return floatValue_;
      }

      public long getIntValue() {
        return intValue_;
      }

      public long getSintValue() {
        return sintValue_;
      }

      /**
       * Decodes stored bytes as UTF-8 and caches the String only when the bytes are valid, so
       * invalid input keeps its exact bytes for writing back.
       */
      public String getStringValue() {
        final Object ref = stringValue_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          final ByteString bs = (ByteString) ref;
          final String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            stringValue_ = s;
          }
          return s;
        }
      }

      public long getUintValue() {
        return uintValue_;
      }

      public boolean hasBoolValue() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }

      public boolean hasDoubleValue() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }

      public boolean hasFloatValue() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }

      public boolean hasIntValue() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }

      @Override
      public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return VectorTileOuterClass.getValueFieldAccessorTable()
            .ensureFieldAccessorsInitialized(Value2.class, Value2Builder.class);
      }

      public boolean hasSintValue() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }

      public boolean hasStringValue() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }

      /**
       * Floating-point fields compare bit patterns rather than using ==, so a NaN equals an
       * identical NaN while 0.0 and -0.0 differ; every field compares presence first.
       */
      @Override
      public boolean equals(final Object obj) {
        if (obj == this) {
          return true;
        }
        if (!(obj instanceof Value2)) {
          return super.equals(obj);
        }
        final Value2 other = (Value2) obj;
        boolean result = true;
        result = result && (hasStringValue() == other.hasStringValue());
        if (hasStringValue()) {
          result = result && getStringValue().equals(other.getStringValue());
        }
        result = result && (hasFloatValue() == other.hasFloatValue());
        if (hasFloatValue()) {
          result = result && (Float.floatToIntBits(getFloatValue())
              == Float.floatToIntBits(other.getFloatValue()));
        }
        result = result && (hasDoubleValue() == other.hasDoubleValue());
        if (hasDoubleValue()) {
          result = result && (Double.doubleToLongBits(getDoubleValue())
              == Double.doubleToLongBits(other.getDoubleValue()));
        }
        result = result && (hasIntValue() == other.hasIntValue());
        if (hasIntValue()) {
          result = result && (getIntValue() == other.getIntValue());
        }
        result = result && (hasUintValue() == other.hasUintValue());
        if (hasUintValue()) {
          result = result && (getUintValue() == other.getUintValue());
        }
        result = result && (hasSintValue() == other.hasSintValue());
        if (hasSintValue()) {
          result = result && (getSintValue() == other.getSintValue());
        }
        result = result && (hasBoolValue() == other.hasBoolValue());
        if (hasBoolValue()) {
          result = result && (getBoolValue() == other.getBoolValue());
        }
        result = result && unknownFields.equals(other.unknownFields);
        result = result && getExtensionFields().equals(other.getExtensionFields());
        return result;
      }

      public boolean hasUintValue() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }

      /**
       * No required fields of its own, so only incomplete extensions make this false.
       */
      @Override
      public final boolean isInitialized() {
        final byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
          return true;
        }
        if (isInitialized == 0) {
          return false;
        }
        if (!extensionsAreInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public Value2Builder newBuilderForType() {
        return newBuilder();
      }

      /**
       * Field numbers 1 to 7 enter the mix; float and double hash their bit patterns so the hash
       * agrees with equals, and 64-bit values are folded by Internal.hashLong.
       */
      @Override
      public int hashCode() {
        if (memoizedHashCode != 0) {
          return memoizedHashCode;
        }
        int hash = 779 + getDescriptor().hashCode();
        if (hasStringValue()) {
          hash = (37 * hash) + 1;
          hash = (53 * hash) + getStringValue().hashCode();
        }
        if (hasFloatValue()) {
          hash = (37 * hash) + 2;
          hash = (53 * hash) + Float.floatToIntBits(getFloatValue());
        }
        if (hasDoubleValue()) {
          hash = (37 * hash) + 3;
          hash = (53 * hash) + Internal.hashLong(Double.doubleToLongBits(getDoubleValue()));
        }
        if (hasIntValue()) {
          hash = (37 * hash) + 4;
          hash = (53 * hash) + Internal.hashLong(getIntValue());
        }
        if (hasUintValue()) {
          hash = (37 * hash) + 5;
          hash = (53 * hash) + Internal.hashLong(getUintValue());
        }
        if (hasSintValue()) {
          hash = (37 * hash) + 6;
          hash = (53 * hash) + Internal.hashLong(getSintValue());
        }
        if (hasBoolValue()) {
          hash = (37 * hash) + 7;
          hash = (53 * hash) + Internal.hashBoolean(getBoolValue());
        }
        hash = hashFields(hash, getExtensionFields());
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
      }

      @Override
      public Value2Builder newBuilderForType(final GeneratedMessageV3.BuilderParent parent) {
        return new Value2Builder(parent);
      }

      /**
       * Fixed-width fields cost a tag byte plus 4 or 8 bytes, so a present float adds 5 and a
       * present double 9; the varint fields vary with the value, and a negative int64 takes the
       * full 10 bytes plus its tag.
       */
      @Override
      public int getSerializedSize() {
        int size = this.memoizedSize;
        if (size != -1) {
          return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
          size += GeneratedMessageV3.computeStringSize(1, stringValue_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
          size += CodedOutputStream.computeFloatSize(2, floatValue_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
          size += CodedOutputStream.computeDoubleSize(3, doubleValue_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
          size += CodedOutputStream.computeInt64Size(4, intValue_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
          size += CodedOutputStream.computeUInt64Size(5, uintValue_);
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
          size += CodedOutputStream.computeSInt64Size(6, sintValue_);
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
          size += CodedOutputStream.computeBoolSize(7, boolValue_);
        }
        size += extensionsSerializedSize();
        size += unknownFields.getSerializedSize();
        this.memoizedSize = size;
        return size;
      }

      @Override
      public Value2Builder toBuilder() {
        return this == DEFAULT_INSTANCE ? new Value2Builder() : new Value2Builder().mergeFrom(this);
      }

      /**
       * Writes present fields in number order 1 to 7, then every extension (2^29 exceeds the
       * largest field number), then unknown fields.
       */
      @Override
      public void writeTo(final CodedOutputStream output) throws IOException {
        final GeneratedMessageV3.ExtendableMessage.ExtensionWriter extensionWriter = newExtensionWriter();
        if ((bitField0_ & 0x00000001) == 0x00000001) {
          GeneratedMessageV3.writeString(output, 1, stringValue_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
          output.writeFloat(2, floatValue_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
          output.writeDouble(3, doubleValue_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
          output.writeInt64(4, intValue_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
          output.writeUInt64(5, uintValue_);
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
          output.writeSInt64(6, sintValue_);
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
          output.writeBool(7, boolValue_);
        }
        extensionWriter.writeUntil(536870912, output);
        unknownFields.writeTo(output);
      }

      @Override
      public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
      }

      @Override
      public Parser<Value2> getParserForType() {
        return PARSER;
      }

      /**
       * The builder's presence bits match the message's one for one, so buildPartial copies them
       * without remapping.
       */
      public static final class Value2Builder extends
          GeneratedMessageV3.ExtendableBuilder<Value2, Value2Builder>
          implements GeneratedMessageV3.ExtendableMessageOrBuilder<Value2> {

        public int bitField0_;

        public float floatValue_;

        public double doubleValue_;

        public long intValue_;

        public long uintValue_;

        public long sintValue_;

        public boolean boolValue_;

        public Object stringValue_ = "";

        public Value2Builder() {
          maybeForceBuilderInitialization();
        }

        public Value2Builder(
            final GeneratedMessageV3.BuilderParent parent) {
          super(parent);
          maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
          if (GeneratedMessageV3.alwaysUseFieldBuilders) {
            // no message fields to initialize
          }
        }

        /**
         * Each field present in the other value overwrites this builder's; the string is copied as
         * its raw object without decoding, and absent fields leave this builder's values alone.
         */
        public Value2Builder mergeFrom(final Value2 other) {
          if (other == Value2.getDefaultInstance()) {
            return this;
          }
          if (other.hasStringValue()) {
            bitField0_ |= 0x00000001;
            stringValue_ = other.stringValue_;
            onChanged();
          }
          if (other.hasFloatValue()) {
            setFloatValue(other.getFloatValue());
          }
          if (other.hasDoubleValue()) {
            setDoubleValue(other.getDoubleValue());
          }
          if (other.hasIntValue()) {
            setIntValue(other.getIntValue());
          }
          if (other.hasUintValue()) {
            setUintValue(other.getUintValue());
          }
          if (other.hasSintValue()) {
            setSintValue(other.getSintValue());
          }
          if (other.hasBoolValue()) {
            setBoolValue(other.getBoolValue());
          }
          mergeExtensionFields(other);
          mergeUnknownFields(other.unknownFields);
          onChanged();
          return this;
        }

        /**
         * Parses a full value and merges it; on a parse error the partly read value is still
         * merged before the error propagates.
         */
        @Override
        public Value2Builder mergeFrom(
            final CodedInputStream input,
            final ExtensionRegistryLite extensionRegistry)
            throws IOException {
          Value2 parsedMessage = null;
          try {
            parsedMessage = Value2.PARSER.parsePartialFrom(input, extensionRegistry);
          } catch (final InvalidProtocolBufferException e) {
            parsedMessage = (Value2) e.getUnfinishedMessage();
            throw e.unwrapIOException();
          } finally {
            if (parsedMessage != null) {
              mergeFrom(parsedMessage);
            }
          }
          return this;
        }

        @Override
        public Value2Builder mergeFrom(final Message other) {
          if (other instanceof Value2) {
            return mergeFrom((Value2) other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }

        @Override
        public final Value2Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
          return super.mergeUnknownFields(unknownFields);
        }

        public Value2Builder setBoolValue(boolean value) {
          bitField0_ |= 0x00000040;
          boolValue_ = value;
          onChanged();
          return this;
        }

        public Value2Builder setDoubleValue(double value) {
          bitField0_ |= 0x00000004;
          doubleValue_ = value;
          onChanged();
          return this;
        }

        @Override
        public Value2Builder setField(
            final Descriptors.FieldDescriptor field,
            final Object value) {
          return super.setField(field, value);
        }

        public Value2Builder setFloatValue(float value) {
          bitField0_ |= 0x00000002;
          floatValue_ = value;
          onChanged();
          return this;
        }

        public Value2Builder setIntValue(long value) {
          bitField0_ |= 0x00000008;
          intValue_ = value;
          onChanged();
          return this;
        }

        public Value2Builder setSintValue(long value) {
          bitField0_ |= 0x00000020;
          sintValue_ = value;
          onChanged();
          return this;
        }

        public Value2Builder setUintValue(long value) {
          bitField0_ |= 0x00000010;
          uintValue_ = value;
          onChanged();
          return this;
        }

        @Override
        public final Value2Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
          return super.setUnknownFields(unknownFields);
        }

        @Override
        public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
          return VectorTileOuterClass.getValueFieldAccessorTable()
              .ensureFieldAccessorsInitialized(Value2.class, Value2Builder.class);
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
          return VectorTileOuterClass.getValueDescriptor();
        }

        @Override
        public Value2Builder addRepeatedField(
            final Descriptors.FieldDescriptor field,
            final Object value) {
          return super.addRepeatedField(field, value);
        }

        @Override
        public Value2 build() {
          final Value2 result = buildPartial();
          if (!result.isInitialized()) {
            throw AbstractMessage.Builder.newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Values are copied whether present or not, so absent fields carry zero, empty or false
         * with their bit clear.
         */
        @Override
        public Value2 buildPartial() {
          final Value2 result = new Value2(this);
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ |= 0x00000001;
          }
          result.stringValue_ = stringValue_;
          if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
            to_bitField0_ |= 0x00000002;
          }
          result.floatValue_ = floatValue_;
          if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
            to_bitField0_ |= 0x00000004;
          }
          result.doubleValue_ = doubleValue_;
          if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
            to_bitField0_ |= 0x00000008;
          }
          result.intValue_ = intValue_;
          if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
            to_bitField0_ |= 0x00000010;
          }
          result.uintValue_ = uintValue_;
          if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
            to_bitField0_ |= 0x00000020;
          }
          result.sintValue_ = sintValue_;
          if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
            to_bitField0_ |= 0x00000040;
          }
          result.boolValue_ = boolValue_;
          result.bitField0_ = to_bitField0_;
          onBuilt();
          return result;
        }

        @Override
        public Value2Builder clone() {
          return super.clone();
        }

        @Override
        public Value2 getDefaultInstanceForType() {
          return Value2.getDefaultInstance();
        }
      }
    }

    /**
     * Geometry type numbers 0 to 3 in declaration order; getValueDescriptor indexes the
     * descriptor's values by ordinal(), so this order must match the descriptor.
     */
    public enum GeomType implements ProtocolMessageEnum {
      UNKNOWN(0),
      POINT(1),
      LINESTRING(2),
      POLYGON(3);

      /**
       * Number-to-constant lookup object handed to library code that resolves enum values by
       * number.
       */
      public static final Internal.EnumLiteMap<GeomType> internalValueMap =
          new Internal.EnumLiteMap<GeomType>() {
            @Override
            public GeomType findValueByNumber(final int number) {
              return GeomType.forNumber(number);
            }
          };

      /**
       * Cached copy of values() so callers need not allocate a new array each time.
       */
      public static final GeomType[] VALUES = values();

      public final int value;

      GeomType(int number) {
        this.value = number;
      }

      /**
       * Returns null for a number outside 0 to 3; Feature2 parsing then keeps the number as an
       * unknown field and getType falls back to UNKNOWN.
       */
      public static GeomType forNumber(int value) {
        switch (value) {
          case 0:
            return UNKNOWN;
          case 1:
            return POINT;
          case 2:
            return LINESTRING;
          case 3:
            return POLYGON;
          default:
            return null;
        }
      }

      /**
       * An int overload beside the enum's built-in valueOf(String); it behaves exactly like
       * forNumber.
       */
      public static GeomType valueOf(int value) {
        return forNumber(value);
      }

      @Override
      public final int getNumber() {
        return value;
      }

      @Override
      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
        return getDescriptor().getValues().get(ordinal());
      }

      @Override
      public final Descriptors.EnumDescriptor getDescriptorForType() {
        return getDescriptor();
      }

      /**
       * The geometry type is the first enum declared inside the tile message's descriptor.
       */
      public static Descriptors.EnumDescriptor getDescriptor() {
        return Tile.getDescriptor().getEnumTypes().get(0);
      }
    }
  }
}
