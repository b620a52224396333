@echo off
echo Sample Windows Agent 10.7
