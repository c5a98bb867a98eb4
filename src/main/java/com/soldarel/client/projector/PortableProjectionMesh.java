/*
 * Acts as a recording MultiBufferSource instead of drawing anything. getBuffer gives one Collector
 * per RenderType, and each Collector stores Vertex objects holding only the attributes that were
 * set. commit replays them into a destination, in the order the types were first requested. One
 * vertex counter is shared by all collectors, so the budget covers the whole mesh, and hasVertices
 * reads that counter. Going over either budget, or adding non-finite coordinates, throws
 * IllegalStateException during recording, before anything reaches a destination.
 */
package com.soldarel.client.projector;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Collects vertices per render type within fixed budgets, then replays them into a real buffer source. */
final class PortableProjectionMesh implements MultiBufferSource {
	/**
	 * Only new types count toward this limit. Asking again for an existing type returns its
	 * collector, and the 65th distinct type throws.
	 */
	private static final int MAX_TYPES = 64;
	/**
	 * This total covers all render types together.
	 */
	private static final int MAX_VERTICES = 196_608;
	/**
	 * Insertion order keeps layers in first-request order on replay.
	 */
	private final Map<RenderType, Collector> collectors = new LinkedHashMap<>();
	private int vertices;

	@Override
	public VertexConsumer getBuffer(RenderType type) {
		Collector existing = collectors.get(type);
		if (existing != null) return existing;
		if (collectors.size() >= MAX_TYPES) throw new IllegalStateException("Portable appearance has too many render layers");
		Collector collector = new Collector();
		collectors.put(type, collector);
		return collector;
	}

	boolean hasVertices() {
		return vertices > 0;
	}

	/**
	 * Collected data is not cleared, so each call writes every stored vertex again.
	 */
	void commit(MultiBufferSource destination) {
		for (var entry : collectors.entrySet()) {
			VertexConsumer out = destination.getBuffer(entry.getKey());
			for (Vertex vertex : entry.getValue().data) vertex.write(out);
		}
	}

	private static final class Vertex {
		final float x;
		final float y;
		final float z;
		/**
		 * The bitmask marks which attributes were set: 1 color, 2 uv, 4 overlay, 8 light, 16
		 * normal. write replays only the marked ones, after addVertex.
		 */
		int flags;
		int r;
		int g;
		int b;
		int a;
		int overlayU;
		int overlayV;
		int lightU;
		int lightV;
		float u;
		float v;
		float nx;
		float ny;
		float nz;

		Vertex(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		void write(VertexConsumer out) {
			out.addVertex(x, y, z);
			if ((flags & 1) != 0) out.setColor(r, g, b, a);
			if ((flags & 2) != 0) out.setUv(u, v);
			if ((flags & 4) != 0) out.setUv1(overlayU, overlayV);
			if ((flags & 8) != 0) out.setUv2(lightU, lightV);
			if ((flags & 16) != 0) out.setNormal(nx, ny, nz);
		}
	}

	private final class Collector implements VertexConsumer {
		private final List<Vertex> data = new ArrayList<>();
		private Vertex last;

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			// The counter is incremented before the finite check, so a vertex rejected for bad
			// coordinates still counts toward the budget.
			if (++vertices > MAX_VERTICES) throw new IllegalStateException("Portable appearance mesh exceeds visual budget");
			if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z))
				throw new IllegalStateException("Portable appearance has invalid vertex coordinates");
			last = new Vertex(x, y, z);
			data.add(last);
			return this;
		}

		/**
		 * Attribute setters always modify the most recent vertex. Calling one before any addVertex
		 * throws.
		 */
		private Vertex last() {
			if (last == null) throw new IllegalStateException("Portable appearance attribute without a vertex");
			return last;
		}

		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) {
			Vertex vertex = last();
			vertex.flags |= 1;
			vertex.r = r;
			vertex.g = g;
			vertex.b = b;
			vertex.a = a;
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			Vertex vertex = last();
			vertex.flags |= 2;
			vertex.u = u;
			vertex.v = v;
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			Vertex vertex = last();
			vertex.flags |= 4;
			vertex.overlayU = u;
			vertex.overlayV = v;
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			Vertex vertex = last();
			vertex.flags |= 8;
			vertex.lightU = u;
			vertex.lightV = v;
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			Vertex vertex = last();
			vertex.flags |= 16;
			vertex.nx = x;
			vertex.ny = y;
			vertex.nz = z;
			return this;
		}
	}
}
