/*
 * The native runtime: calls the start label of the main.s that GenCode writes and prints its
 * value. Build: gcc -o main main.s run.c
 */
#include <stdio.h>

long start(void);

int main(void) {
    printf("%ld\n", start());
    return 0;
}
