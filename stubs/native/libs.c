/*
 * Stand-in for the detector SDK's native libraries (c++_shared, nenn, alive_detected), which can't
 * be had. The build compiles this file into each of the three so that CameraPreview's
 * System.loadLibrary calls succeed; no face model runs natively here.
 */
int alive_detected_stub_loaded(void)
{
    return 1;
}
