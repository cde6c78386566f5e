// Stand-in for the native offsetting library offsetter-1.1 that OffsetterAccess (ch.dalsavex.build.coffsetter)
// loads with JNA: the same C interface, the offsetting done with Clipper (libpolyclipping).
#include <polyclipping/clipper.hpp>
#include <cstdlib>
#include <vector>

using namespace ClipperLib;

extern "C" {

struct Polygons {
    int numPolys;
    int *polysLengths;
    int *polysX;
    int *polysY;
};

struct OffsetOptions {
    int numBoundaryOffsets;
    int *boundaryOffsetsX;
    int *boundaryOffsetsY;
    int modus;
    int outputPolyOrder;
    int simplifyOffset;
    int minimumAllowedDistanceSquared;
};

struct OffsetResult {
    int errorCode;
    int numOffsetPolys;
    int *offsetPolyLengths;
    int *offsetPolysX;
    int *offsetPolysY;
    int *offsetPolysOrder;
};

static const int NO_ERROR = 0;
static const int ARGUMENT_ERROR = 5;
static const int UNRECOGNIZED_OUTPUT_POLY_ORDER = 6;

// Drops every vertex closer than the allowed distance to the last one kept.
static Path simplify(const Path &path, long long minimumDistanceSquared) {
    Path kept;
    for (const IntPoint &p : path) {
        if (!kept.empty()) {
            long long dx = p.X - kept.back().X, dy = p.Y - kept.back().Y;
            if (dx * dx + dy * dy < minimumDistanceSquared) {
                continue;
            }
        }
        kept.push_back(p);
    }
    return kept;
}

OffsetResult offset(const Polygons *input, const OffsetOptions *options) {
    OffsetResult result = {NO_ERROR, 0, nullptr, nullptr, nullptr, nullptr};
    if (input == nullptr || options == nullptr || input->numPolys < 0 || options->numBoundaryOffsets < 1
            || options->boundaryOffsetsX == nullptr
            || (input->numPolys > 0 && (input->polysLengths == nullptr || input->polysX == nullptr || input->polysY == nullptr))) {
        result.errorCode = ARGUMENT_ERROR;
        return result;
    }
    if (options->outputPolyOrder != 1 && options->outputPolyOrder != 2) {
        result.errorCode = UNRECOGNIZED_OUTPUT_POLY_ORDER;
        return result;
    }

    // Union with even-odd filling: nested polygons become holes whatever their orientation.
    Paths subject;
    int start = 0;
    for (int i = 0; i < input->numPolys; ++i) {
        Path path;
        for (int j = 0; j < input->polysLengths[i]; ++j) {
            path.push_back(IntPoint(input->polysX[start + j], input->polysY[start + j]));
        }
        start += input->polysLengths[i];
        subject.push_back(path);
    }
    Paths area;
    Clipper clipper;
    clipper.AddPaths(subject, ptSubject, true);
    clipper.Execute(ctUnion, area, pftEvenOdd, pftEvenOdd);

    // Level n is shrunk inward by the sum of the first n offsets.
    std::vector<Paths> levels;
    long long sum = 0;
    for (int level = 0; level < options->numBoundaryOffsets; ++level) {
        sum += options->boundaryOffsetsX[level];
        ClipperOffset clipperOffset;
        clipperOffset.AddPaths(area, jtMiter, etClosedPolygon);
        Paths shrunk;
        clipperOffset.Execute(shrunk, -static_cast<double>(sum));
        Paths kept;
        for (const Path &path : shrunk) {
            Path p = options->simplifyOffset ? simplify(path, options->minimumAllowedDistanceSquared) : path;
            if (p.size() >= 3) {
                kept.push_back(p);
            }
        }
        levels.push_back(kept);
    }

    std::vector<int> order;
    for (int level = 0; level < (int) levels.size(); ++level) {
        order.push_back(options->outputPolyOrder == 2 ? level : (int) levels.size() - 1 - level);
    }
    int polys = 0, points = 0;
    for (const Paths &paths : levels) {
        polys += paths.size();
        for (const Path &path : paths) {
            points += path.size();
        }
    }
    result.numOffsetPolys = polys;
    result.offsetPolyLengths = static_cast<int *>(malloc(sizeof(int) * (polys + 1)));
    result.offsetPolysOrder = static_cast<int *>(malloc(sizeof(int) * (polys + 1)));
    result.offsetPolysX = static_cast<int *>(malloc(sizeof(int) * (points + 1)));
    result.offsetPolysY = static_cast<int *>(malloc(sizeof(int) * (points + 1)));
    int poly = 0, point = 0;
    for (int level : order) {
        for (const Path &path : levels[level]) {
            result.offsetPolyLengths[poly] = path.size();
            result.offsetPolysOrder[poly] = level + 1;
            ++poly;
            for (const IntPoint &p : path) {
                result.offsetPolysX[point] = static_cast<int>(p.X);
                result.offsetPolysY[point] = static_cast<int>(p.Y);
                ++point;
            }
        }
    }
    return result;
}

void cfree(void *ptr) {
    free(ptr);
}

}
