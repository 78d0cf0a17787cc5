/* Stands in for the app's bundled native 7za library (lib7za.so): runs Debian's 7za from p7zip-full instead. */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

/* com.torbera.SevenZip.SevenZip.nativeExecute(String[] args): args[0] is "7za"; returns 7za's exit code, -1 if it could not run. */
JNIEXPORT jint JNICALL Java_com_torbera_SevenZip_SevenZip_nativeExecute(JNIEnv *env, jobject self, jobjectArray args) {
    jsize n = (*env)->GetArrayLength(env, args);
    char **argv = calloc(n + 1, sizeof(char *));
    if (argv == NULL) return -1;
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    int status = -1;
    pid_t pid = fork();
    if (pid == 0) {
        int devnull = open("/dev/null", O_WRONLY);
        if (devnull >= 0) dup2(devnull, STDOUT_FILENO);
        execvp("7za", argv);
        _exit(127);
    }
    if (pid > 0 && waitpid(pid, &status, 0) == pid && WIFEXITED(status) && WEXITSTATUS(status) != 127) {
        status = WEXITSTATUS(status);
    } else {
        status = -1;
    }
    for (jsize i = 0; i < n; i++) free(argv[i]);
    free(argv);
    return status;
}
